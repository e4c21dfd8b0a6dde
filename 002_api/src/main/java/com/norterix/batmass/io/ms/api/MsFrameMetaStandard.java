/*
 * Holds the standard metadata of one MS frame as an immutable protocol buffers message with four
 * fields: a double time, an int32 level, an enum polarity kept as its raw wire number, and a
 * repeated list of FragmentationInfo messages. Instances come from the parser, which runs the
 * private stream constructor, or from Builder.buildPartial; toBuilder and the mergeFrom methods
 * move data the other way into a mutable Builder. The Builder stores the list either as a plain
 * list guarded by a copy-on-write bit or, once a nested element builder is requested, inside a
 * RepeatedFieldBuilderV3, and every list method branches on which mode is active. Serialization
 * omits zero-valued scalars, re-emits unknown fields kept from parsing, and caches the computed
 * size and hash in the message.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

/**
 * <pre>
 * Standard meta data of a MS frame
 * </pre>
 *
 * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameMetaStandard}
 */
public final class MsFrameMetaStandard extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
    MsFrameMetaStandardOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use MsFrameMetaStandard.newBuilder() to construct.
  private MsFrameMetaStandard(GeneratedMessageV3.Builder<?> builder) {
    // Only Builder.buildPartial calls this; the field values are assigned by buildPartial right
    // after construction, not here.
    super(builder);
  }
  /**
   * Sets the zero and empty values that stand for absent fields; used for the default instance and
   * as the first step of stream parsing.
   */
  private MsFrameMetaStandard() {
    polarity_ = 0;
    fragmentationInfo_ = java.util.Collections.emptyList();
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a fresh default-valued message, not the shared default instance.
    return new MsFrameMetaStandard();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads fields from the stream until it ends, filling a new message; fields may arrive in any
   * order and a repeated scalar tag simply overwrites the earlier value, so the last one wins.
   */
  private MsFrameMetaStandard(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the defaults so any field missing from the input reads as 0, 0.0 or an empty
    // list.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records that the fragmentation list has been replaced by a private ArrayList; the
    // finally block uses it to know whether that list needs freezing.
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 once the input is exhausted, which is the normal exit from the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag values follow the protobuf rule (field number << 3) | wire type: 9 is field 1 with
          // the 64-bit wire type, so exactly eight bytes are read as a double.
          case 9: {

            timeInSeconds_ = input.readDouble();
            break;
          }
          // 16 is (2 << 3) | 0, field 2 as a varint.
          case 16: {

            msLevel_ = input.readInt32();
            break;
          }
          case 24: {
            // The enum number is kept as read, without checking it against the known constants, so
            // a value this code has no constant for still survives a parse and re-serialize round
            // trip.
            int rawValue = input.readEnum();

            polarity_ = rawValue;
            break;
          }
          // 34 is (4 << 3) | 2, a length-delimited nested message; each occurrence appends one
          // element, so element order matches the order on the wire.
          case 34: {
            // The first element replaces the shared empty list with a private ArrayList; later
            // elements reuse it because the bit is then set.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              fragmentationInfo_ = new java.util.ArrayList<com.norterix.batmass.io.ms.api.FragmentationInfo>();
              mutable_bitField0_ |= 0x00000001;
            }
            fragmentationInfo_.add(
                input.readMessage(com.norterix.batmass.io.ms.api.FragmentationInfo.parser(), extensionRegistry));
            break;
          }
          // Unrecognized tags are copied into unknownFields so writeTo can emit them again;
          // parseUnknownField returning false ends the loop, as on an end-group tag.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception so callers such as Builder.mergeFrom
      // can keep what was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even a partial message handed out through the
      // exception holds a read-only list and built unknown fields.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        fragmentationInfo_ = java.util.Collections.unmodifiableList(fragmentationInfo_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * The descriptor comes from the shared schema holder and describes all four fields for
   * reflection-based access.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MsFrameMetaStandard.class, MsFrameMetaStandard.Builder.class);
  }

  /**
   * Field numbers as they appear on the wire; hashCode also mixes them in before each value.
   */
  public static final int TIME_IN_SECONDS_FIELD_NUMBER = 1;
  private double timeInSeconds_;
  /**
   * <pre>
   * Time in seconds
   * </pre>
   *
   * <code>double time_in_seconds = 1;</code>
   * @return The timeInSeconds.
   */
  @java.lang.Override
  public double getTimeInSeconds() {
    return timeInSeconds_;
  }

  public static final int MS_LEVEL_FIELD_NUMBER = 2;
  private int msLevel_;
  /**
   * <pre>
   * Level of MS; MS1, MS2, etc.
   * </pre>
   *
   * <code>int32 ms_level = 2;</code>
   * @return The msLevel.
   */
  @java.lang.Override
  public int getMsLevel() {
    return msLevel_;
  }

  public static final int POLARITY_FIELD_NUMBER = 3;
  /**
   * Holds the raw enum number rather than a constant, which is what lets unrecognized values
   * round-trip.
   */
  private int polarity_;
  /**
   * <code>.com.norterix.batmass.io.ms.api.Polarity polarity = 3;</code>
   * @return The enum numeric value on the wire for polarity.
   */
  @java.lang.Override public int getPolarityValue() {
    return polarity_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.Polarity polarity = 3;</code>
   * @return The polarity.
   */
  @java.lang.Override public com.norterix.batmass.io.ms.api.Polarity.Type getPolarity() {
    @SuppressWarnings("deprecation")
    com.norterix.batmass.io.ms.api.Polarity.Type result = com.norterix.batmass.io.ms.api.Polarity.Type.valueOf(polarity_);
    return result == null ? com.norterix.batmass.io.ms.api.Polarity.Type.UNRECOGNIZED : result;
  }

  public static final int FRAGMENTATION_INFO_FIELD_NUMBER = 4;
  /**
   * In instances built by this class it is either the shared empty list or an unmodifiable
   * wrapper, so callers cannot change a built message through the getters.
   */
  private java.util.List<com.norterix.batmass.io.ms.api.FragmentationInfo> fragmentationInfo_;
  /**
   * <pre>
   * Fragmentation information
   * </pre>
   *
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @java.lang.Override
  public java.util.List<com.norterix.batmass.io.ms.api.FragmentationInfo> getFragmentationInfoList() {
    // Returns the field itself, not a copy; it is read-only as described on the field.
    return fragmentationInfo_;
  }
  /**
   * <pre>
   * Fragmentation information
   * </pre>
   *
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @java.lang.Override
  public java.util.List<? extends com.norterix.batmass.io.ms.api.FragmentationInfoOrBuilder> 
      getFragmentationInfoOrBuilderList() {
    return fragmentationInfo_;
  }
  /**
   * <pre>
   * Fragmentation information
   * </pre>
   *
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @java.lang.Override
  public int getFragmentationInfoCount() {
    return fragmentationInfo_.size();
  }
  /**
   * <pre>
   * Fragmentation information
   * </pre>
   *
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @java.lang.Override
  public com.norterix.batmass.io.ms.api.FragmentationInfo getFragmentationInfo(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to count minus one.
    return fragmentationInfo_.get(index);
  }
  /**
   * <pre>
   * Fragmentation information
   * </pre>
   *
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @java.lang.Override
  public com.norterix.batmass.io.ms.api.FragmentationInfoOrBuilder getFragmentationInfoOrBuilder(
      int index) {
    return fragmentationInfo_.get(index);
  }

  /**
   * Cached validity: -1 means not yet checked, 1 valid, 0 invalid.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // With no required fields nothing can fail, so the first check stores 1 and every later call
    // takes the fast path; nothing here ever stores 0.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Scalars equal to their default are not written, so a default-valued message serializes to
    // only its unknown fields; -0.0 compares equal to 0D here and is omitted too.
    if (timeInSeconds_ != 0D) {
      output.writeDouble(1, timeInSeconds_);
    }
    if (msLevel_ != 0) {
      output.writeInt32(2, msLevel_);
    }
    // Polarity is written only when it differs from the number of the UNKNOWN constant.
    if (polarity_ != com.norterix.batmass.io.ms.api.Polarity.Type.UNKNOWN.getNumber()) {
      output.writeEnum(3, polarity_);
    }
    // Each element goes out as its own field-4 record in list order, which is how the parser
    // rebuilds the same list.
    for (int i = 0; i < fragmentationInfo_.size(); i++) {
      output.writeMessage(4, fragmentationInfo_.get(i));
    }
    // Unknown fields kept from parsing are appended after the known ones.
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize caches the result; -1 marks it as not yet computed, and the message cannot
    // change afterwards, so the cache never goes stale.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Each condition mirrors the matching one in writeTo, so the size equals the number of bytes
    // writeTo produces.
    if (timeInSeconds_ != 0D) {
      size += CodedOutputStream
        .computeDoubleSize(1, timeInSeconds_);
    }
    if (msLevel_ != 0) {
      size += CodedOutputStream
        .computeInt32Size(2, msLevel_);
    }
    if (polarity_ != com.norterix.batmass.io.ms.api.Polarity.Type.UNKNOWN.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(3, polarity_);
    }
    for (int i = 0; i < fragmentationInfo_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(4, fragmentationInfo_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    // Identity is a fast path before the field-by-field comparison.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MsFrameMetaStandard)) {
      // A different message type falls back to the base comparison rather than returning false
      // directly.
      return super.equals(obj);
    }
    MsFrameMetaStandard other = (MsFrameMetaStandard) obj;

    // Comparing bit patterns rather than with == makes NaN equal to NaN but 0.0 unequal to -0.0.
    if (Double.doubleToLongBits(getTimeInSeconds())
        != Double.doubleToLongBits(
            other.getTimeInSeconds())) return false;
    if (getMsLevel()
        != other.getMsLevel()) return false;
    // Raw numbers are compared, so two distinct unrecognized polarity values count as different.
    if (polarity_ != other.polarity_) return false;
    // List equality compares elements pairwise in order, so the same elements in another order
    // make the messages unequal.
    if (!getFragmentationInfoList()
        .equals(other.getFragmentationInfoList())) return false;
    // Unknown fields take part, so two messages with the same known fields but different retained
    // unknown data are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // A stored 0 means not yet computed; the hash folds in the descriptor, then each field number
    // followed by that field's value, then the unknown fields.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + TIME_IN_SECONDS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        Double.doubleToLongBits(getTimeInSeconds()));
    hash = (37 * hash) + MS_LEVEL_FIELD_NUMBER;
    hash = (53 * hash) + getMsLevel();
    hash = (37 * hash) + POLARITY_FIELD_NUMBER;
    hash = (53 * hash) + polarity_;
    // An empty list adds nothing, matching equals treating two empty lists as equal.
    if (getFragmentationInfoCount() > 0) {
      hash = (37 * hash) + FRAGMENTATION_INFO_FIELD_NUMBER;
      hash = (53 * hash) + getFragmentationInfoList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MsFrameMetaStandard parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Each parseFrom and parseDelimitedFrom overload delegates to PARSER, which builds the message
    // through the stream constructor and rejects bad input with InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaStandard parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaStandard parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaStandard parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream overloads go through parseWithIOException so an IOException from the stream reaches
    // the caller as an IOException rather than wrapped.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MsFrameMetaStandard parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MsFrameMetaStandard parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first and then parses exactly that many bytes, so several
    // messages can be read one after another from one stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static MsFrameMetaStandard parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MsFrameMetaStandard parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, so toBuilder takes its cheap path and returns a Builder
    // with every field empty.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(MsFrameMetaStandard prototype) {
    // Merging the prototype into an empty Builder copies only its non-default scalars and its list
    // elements.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance skips mergeFrom since there is nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A Builder with a parent notifies that parent through onChanged when it is edited, used when
    // this message is built inside an enclosing builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * Standard meta data of a MS frame
   * </pre>
   *
   * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameMetaStandard}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
      com.norterix.batmass.io.ms.api.MsFrameMetaStandardOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MsFrameMetaStandard.class, MsFrameMetaStandard.Builder.class);
    }

    // Construct using com.norterix.batmass.io.ms.api.MsFrameMetaStandard.newBuilder()
    private Builder() {
      // Enters field-builder mode at once only when the base class flag requests it; otherwise the
      // list stays in plain mode.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (MsFrameMetaStandard.alwaysUseFieldBuilders) {
        // Forces creation of the nested list builder, which moves the list out of
        // fragmentationInfo_.
        getFragmentationInfoFieldBuilder();
      }
    }
    /**
     * Returns every field to its default; in field-builder mode the nested builder is cleared in
     * place rather than dropped.
     */
    @java.lang.Override
    public Builder clear() {
      super.clear();
      timeInSeconds_ = 0D;

      msLevel_ = 0;

      polarity_ = 0;

      if (fragmentationInfoBuilder_ == null) {
        // Going back to the shared empty list requires clearing the ownership bit so the next edit
        // copies first.
        fragmentationInfo_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        fragmentationInfoBuilder_.clear();
      }
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
    }

    @java.lang.Override
    public MsFrameMetaStandard getDefaultInstanceForType() {
      return MsFrameMetaStandard.getDefaultInstance();
    }

    @java.lang.Override
    public MsFrameMetaStandard build() {
      // isInitialized is true for every instance here, so this never throws and returns the same
      // result as buildPartial.
      MsFrameMetaStandard result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public MsFrameMetaStandard buildPartial() {
      // Copies the scalars into a new message; the list is handed over by reference rather than
      // copied.
      MsFrameMetaStandard result = new MsFrameMetaStandard(this);
      int from_bitField0_ = bitField0_;
      result.timeInSeconds_ = timeInSeconds_;
      result.msLevel_ = msLevel_;
      result.polarity_ = polarity_;
      if (fragmentationInfoBuilder_ == null) {
        // Wrapping the owned list and clearing the bit lets the message and Builder share it
        // safely: a later Builder edit finds the bit clear and copies first, leaving the built
        // message unchanged.
        if (((bitField0_ & 0x00000001) != 0)) {
          fragmentationInfo_ = java.util.Collections.unmodifiableList(fragmentationInfo_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.fragmentationInfo_ = fragmentationInfo_;
      } else {
        // In field-builder mode the nested builder produces the element list for the message.
        result.fragmentationInfo_ = fragmentationInfoBuilder_.build();
      }
      // onBuilt resets the Builder's change-tracking so the next edit notifies the parent again.
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      return super.clone();
    }
    @java.lang.Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Messages of this exact type take the typed merge; any other message goes through the
      // reflection-based merge.
      if (other instanceof MsFrameMetaStandard) {
        return mergeFrom((MsFrameMetaStandard)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(MsFrameMetaStandard other) {
      // Merging the default instance can change nothing, so it returns at once.
      if (other == MsFrameMetaStandard.getDefaultInstance()) return this;
      // Only non-default scalars overwrite, so a merge cannot reset a field to zero: merging a
      // message with level 0 into a Builder holding level 2 leaves 2.
      if (other.getTimeInSeconds() != 0D) {
        setTimeInSeconds(other.getTimeInSeconds());
      }
      if (other.getMsLevel() != 0) {
        setMsLevel(other.getMsLevel());
      }
      if (other.polarity_ != 0) {
        setPolarityValue(other.getPolarityValue());
      }
      // Repeated elements are appended, never replaced; merging lists [a] and [b] gives [a, b].
      if (fragmentationInfoBuilder_ == null) {
        if (!other.fragmentationInfo_.isEmpty()) {
          if (fragmentationInfo_.isEmpty()) {
            // An empty Builder list simply adopts the other message's read-only list, with the bit
            // cleared so a later edit copies before changing it.
            fragmentationInfo_ = other.fragmentationInfo_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureFragmentationInfoIsMutable();
            fragmentationInfo_.addAll(other.fragmentationInfo_);
          }
          onChanged();
        }
      } else {
        if (!other.fragmentationInfo_.isEmpty()) {
          if (fragmentationInfoBuilder_.isEmpty()) {
            // An empty nested builder is discarded and the Builder returns to plain mode sharing
            // the other list, cheaper than copying each element; it is rebuilt only when the base
            // class flag requires it.
            fragmentationInfoBuilder_.dispose();
            fragmentationInfoBuilder_ = null;
            fragmentationInfo_ = other.fragmentationInfo_;
            bitField0_ = (bitField0_ & ~0x00000001);
            fragmentationInfoBuilder_ = 
              MsFrameMetaStandard.alwaysUseFieldBuilders ?
                 getFragmentationInfoFieldBuilder() : null;
          } else {
            fragmentationInfoBuilder_.addAllMessages(other.fragmentationInfo_);
          }
        }
      }
      // Unknown fields are merged too, so data this class cannot read is carried over.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No field is required, so a Builder is valid in every state.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      MsFrameMetaStandard parsedMessage = null;
      try {
        // parsePartialFrom does not check required fields; each parsed value is then merged by the
        // typed mergeFrom with its non-default and append rules.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the fields read before the failure are still merged in the finally
        // block before the cause is rethrown.
        parsedMessage = (MsFrameMetaStandard) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 set means fragmentationInfo_ is a private ArrayList this Builder may change in
     * place; clear means it may be shared or immutable and must be copied before any change.
     */
    private int bitField0_;

    private double timeInSeconds_ ;
    /**
     * <pre>
     * Time in seconds
     * </pre>
     *
     * <code>double time_in_seconds = 1;</code>
     * @return The timeInSeconds.
     */
    @java.lang.Override
    public double getTimeInSeconds() {
      return timeInSeconds_;
    }
    /**
     * <pre>
     * Time in seconds
     * </pre>
     *
     * <code>double time_in_seconds = 1;</code>
     * @param value The timeInSeconds to set.
     * @return This builder for chaining.
     */
    public Builder setTimeInSeconds(double value) {

      timeInSeconds_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Time in seconds
     * </pre>
     *
     * <code>double time_in_seconds = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearTimeInSeconds() {

      timeInSeconds_ = 0D;
      onChanged();
      return this;
    }

    private int msLevel_ ;
    /**
     * <pre>
     * Level of MS; MS1, MS2, etc.
     * </pre>
     *
     * <code>int32 ms_level = 2;</code>
     * @return The msLevel.
     */
    @java.lang.Override
    public int getMsLevel() {
      return msLevel_;
    }
    /**
     * <pre>
     * Level of MS; MS1, MS2, etc.
     * </pre>
     *
     * <code>int32 ms_level = 2;</code>
     * @param value The msLevel to set.
     * @return This builder for chaining.
     */
    public Builder setMsLevel(int value) {

      msLevel_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Level of MS; MS1, MS2, etc.
     * </pre>
     *
     * <code>int32 ms_level = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearMsLevel() {

      msLevel_ = 0;
      onChanged();
      return this;
    }

    /**
     * Raw enum number, 0 by default, set directly from the wire or from a constant.
     */
    private int polarity_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity polarity = 3;</code>
     * @return The enum numeric value on the wire for polarity.
     */
    @java.lang.Override public int getPolarityValue() {
      return polarity_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity polarity = 3;</code>
     * @param value The enum numeric value on the wire for polarity to set.
     * @return This builder for chaining.
     */
    public Builder setPolarityValue(int value) {
      // Any int is accepted without checking it against the enum; a number with no constant later
      // reads back as UNRECOGNIZED from getPolarity.
      polarity_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity polarity = 3;</code>
     * @return The polarity.
     */
    @java.lang.Override
    public com.norterix.batmass.io.ms.api.Polarity.Type getPolarity() {
      @SuppressWarnings("deprecation")
      com.norterix.batmass.io.ms.api.Polarity.Type result = com.norterix.batmass.io.ms.api.Polarity.Type.valueOf(polarity_);
      return result == null ? com.norterix.batmass.io.ms.api.Polarity.Type.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity polarity = 3;</code>
     * @param value The polarity to set.
     * @return This builder for chaining.
     */
    public Builder setPolarity(com.norterix.batmass.io.ms.api.Polarity.Type value) {
      // Null is rejected at once instead of failing later in getNumber.
      if (value == null) {
        throw new NullPointerException();
      }
      
      polarity_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity polarity = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearPolarity() {
      
      polarity_ = 0;
      onChanged();
      return this;
    }

    /**
     * Used only in plain mode; after the switch to field-builder mode it is set to null and all
     * list access goes through fragmentationInfoBuilder_.
     */
    private java.util.List<com.norterix.batmass.io.ms.api.FragmentationInfo> fragmentationInfo_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write step: when the bit is clear, the current list, possibly shared with a built
     * message or read-only, is copied into a new ArrayList before the first change.
     */
    private void ensureFragmentationInfoIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        fragmentationInfo_ = new java.util.ArrayList<com.norterix.batmass.io.ms.api.FragmentationInfo>(fragmentationInfo_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Null until a nested element builder is first requested; its presence decides which branch
     * every list method takes.
     */
    private com.google.protobuf.RepeatedFieldBuilderV3<
        com.norterix.batmass.io.ms.api.FragmentationInfo, com.norterix.batmass.io.ms.api.FragmentationInfo.Builder, com.norterix.batmass.io.ms.api.FragmentationInfoOrBuilder> fragmentationInfoBuilder_;

    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public java.util.List<com.norterix.batmass.io.ms.api.FragmentationInfo> getFragmentationInfoList() {
      if (fragmentationInfoBuilder_ == null) {
        // Returns a read-only view so callers cannot skip ensureFragmentationInfoIsMutable and
        // change a list a built message may share.
        return java.util.Collections.unmodifiableList(fragmentationInfo_);
      } else {
        return fragmentationInfoBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public int getFragmentationInfoCount() {
      if (fragmentationInfoBuilder_ == null) {
        return fragmentationInfo_.size();
      } else {
        return fragmentationInfoBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public com.norterix.batmass.io.ms.api.FragmentationInfo getFragmentationInfo(int index) {
      if (fragmentationInfoBuilder_ == null) {
        return fragmentationInfo_.get(index);
      } else {
        return fragmentationInfoBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder setFragmentationInfo(
        int index, com.norterix.batmass.io.ms.api.FragmentationInfo value) {
      if (fragmentationInfoBuilder_ == null) {
        // Plain mode rejects null here; the index must be within the current list or set throws
        // IndexOutOfBoundsException.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.set(index, value);
        onChanged();
      } else {
        fragmentationInfoBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder setFragmentationInfo(
        int index, com.norterix.batmass.io.ms.api.FragmentationInfo.Builder builderForValue) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        // The element is built at call time, so later changes to builderForValue are not seen by
        // this Builder.
        fragmentationInfo_.set(index, builderForValue.build());
        onChanged();
      } else {
        fragmentationInfoBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(com.norterix.batmass.io.ms.api.FragmentationInfo value) {
      if (fragmentationInfoBuilder_ == null) {
        // Null is rejected before the copy-on-write step so a failed call leaves the list
        // unchanged.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(value);
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(
        int index, com.norterix.batmass.io.ms.api.FragmentationInfo value) {
      if (fragmentationInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFragmentationInfoIsMutable();
        // Inserts before the given index; an index equal to the count appends.
        fragmentationInfo_.add(index, value);
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(
        com.norterix.batmass.io.ms.api.FragmentationInfo.Builder builderForValue) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(builderForValue.build());
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(
        int index, com.norterix.batmass.io.ms.api.FragmentationInfo.Builder builderForValue) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(index, builderForValue.build());
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addAllFragmentationInfo(
        Iterable<? extends com.norterix.batmass.io.ms.api.FragmentationInfo> values) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        // The library helper adds each value to the now-owned list; the whole input is appended in
        // iteration order.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, fragmentationInfo_);
        onChanged();
      } else {
        fragmentationInfoBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder clearFragmentationInfo() {
      if (fragmentationInfoBuilder_ == null) {
        // Drops the list instead of emptying it in place, since it may be shared with a built
        // message.
        fragmentationInfo_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        fragmentationInfoBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder removeFragmentationInfo(int index) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        // Removing shifts later elements down one position.
        fragmentationInfo_.remove(index);
        onChanged();
      } else {
        fragmentationInfoBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public com.norterix.batmass.io.ms.api.FragmentationInfo.Builder getFragmentationInfoBuilder(
        int index) {
      // Requesting an element builder switches this Builder permanently to field-builder mode;
      // edits made through the returned builder appear in the next build.
      return getFragmentationInfoFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public com.norterix.batmass.io.ms.api.FragmentationInfoOrBuilder getFragmentationInfoOrBuilder(
        int index) {
      if (fragmentationInfoBuilder_ == null) {
        // Plain mode returns the stored message itself, since a built message is also a
        // FragmentationInfoOrBuilder.
        return fragmentationInfo_.get(index);  } else {
        return fragmentationInfoBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public java.util.List<? extends com.norterix.batmass.io.ms.api.FragmentationInfoOrBuilder> 
         getFragmentationInfoOrBuilderList() {
      if (fragmentationInfoBuilder_ != null) {
        return fragmentationInfoBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(fragmentationInfo_);
      }
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public com.norterix.batmass.io.ms.api.FragmentationInfo.Builder addFragmentationInfoBuilder() {
      // Appends a new default-valued element and returns its builder for in-place editing; this
      // also switches to field-builder mode.
      return getFragmentationInfoFieldBuilder().addBuilder(
          com.norterix.batmass.io.ms.api.FragmentationInfo.getDefaultInstance());
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public com.norterix.batmass.io.ms.api.FragmentationInfo.Builder addFragmentationInfoBuilder(
        int index) {
      return getFragmentationInfoFieldBuilder().addBuilder(
          index, com.norterix.batmass.io.ms.api.FragmentationInfo.getDefaultInstance());
    }
    /**
     * <pre>
     * Fragmentation information
     * </pre>
     *
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public java.util.List<com.norterix.batmass.io.ms.api.FragmentationInfo.Builder> 
         getFragmentationInfoBuilderList() {
      // The returned builders stay linked to this Builder, so editing any of them changes what
      // build produces.
      return getFragmentationInfoFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilderV3<
        com.norterix.batmass.io.ms.api.FragmentationInfo, com.norterix.batmass.io.ms.api.FragmentationInfo.Builder, com.norterix.batmass.io.ms.api.FragmentationInfoOrBuilder> 
        getFragmentationInfoFieldBuilder() {
      // Hands the current list to the new nested builder, passing the ownership bit so it knows
      // whether it may change that list or must copy it first.
      if (fragmentationInfoBuilder_ == null) {
        fragmentationInfoBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            com.norterix.batmass.io.ms.api.FragmentationInfo, com.norterix.batmass.io.ms.api.FragmentationInfo.Builder, com.norterix.batmass.io.ms.api.FragmentationInfoOrBuilder>(
                fragmentationInfo_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // Clearing the field leaves the nested builder as the only holder of the elements, so no
        // stale copy can be read by the plain-mode branches.
        fragmentationInfo_ = null;
      }
      return fragmentationInfoBuilder_;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
  }

  // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
  private static final MsFrameMetaStandard DEFAULT_INSTANCE;
  static {
    // Created once at class load with all defaults; newBuilder, toBuilder and getDefaultInstance
    // all depend on it existing.
    DEFAULT_INSTANCE = new MsFrameMetaStandard();
  }

  public static MsFrameMetaStandard getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * A single shared parser; each call builds an independent message through the stream
   * constructor, so it keeps no state between calls.
   */
  private static final com.google.protobuf.Parser<MsFrameMetaStandard>
      PARSER = new com.google.protobuf.AbstractParser<MsFrameMetaStandard>() {
    @java.lang.Override
    public MsFrameMetaStandard parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parsing failures surface from the constructor as InvalidProtocolBufferException carrying
      // the partial message.
      return new MsFrameMetaStandard(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<MsFrameMetaStandard> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<MsFrameMetaStandard> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public MsFrameMetaStandard getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
