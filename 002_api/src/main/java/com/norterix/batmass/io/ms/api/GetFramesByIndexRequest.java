/*
 * Holds an immutable protocol-buffer request made of two int32 frame-index bounds, three boolean
 * include flags and an optional nested Options message, plus any unknown fields read from the
 * wire. Bytes enter through the static parseFrom methods, which go through PARSER into the private
 * stream constructor. Messages built in code come from the nested Builder, whose buildPartial
 * copies its fields into a fresh instance. Serialized size and hash code are cached on first use,
 * which holds because no method changes a field once construction is done. The Builder keeps opts
 * either as a plain value or inside a field builder, and each accessor checks which form is live.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Implements the same read-only accessor interface as Builder, so code that only reads fields can
 * accept either a finished message or a builder still being filled in.
 */
public final class GetFramesByIndexRequest extends
    GeneratedMessageV3 implements
    GetFramesByIndexRequestOrBuilder {

  private static final long serialVersionUID = 0L;

  // Use GetFramesByIndexRequest.newBuilder() to construct.
  private GetFramesByIndexRequest(GeneratedMessageV3.Builder<?> builder) {
    // The base constructor takes over the builder's unknown fields. The declared fields are still
    // zero, false or null at this point, and Builder.buildPartial copies them in right after this
    // call.
    super(builder);
  }

  /**
   * Leaves every field at its default: zero, false and a null opts. It backs DEFAULT_INSTANCE and
   * gives the parsing constructor its empty starting state.
   */
  private GetFramesByIndexRequest() {
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new GetFramesByIndexRequest();
  }

  @java.lang.Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Decodes one message from the stream, tag by tag, until the end of input. Fields may arrive in
   * any order, and a scalar that appears twice keeps its last value.
   */
  private GetFramesByIndexRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is checked eagerly, so a null argument fails before any bytes are read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Tags that match none of the six known fields are gathered here so that writeTo can emit them
    // again unchanged.
    final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag equals the field number times eight plus the wire type. readTag returns 0 once the
        // input is exhausted, and that ends the loop.
        final int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 8 is field 1 with wire type 0 (varint). In the same way, 16, 24, 32 and 40 are
          // fields 2 to 5, all varints. Any other wire type on these numbers falls to the default
          // branch as an unknown field.
          case 8: {

            frameIndexLo_ = input.readInt32();
            break;
          }
          case 16: {

            frameIndexHi_ = input.readInt32();
            break;
          }
          case 24: {

            includeData_ = input.readBool();
            break;
          }
          case 32: {

            includeMetaStandard_ = input.readBool();
            break;
          }
          case 40: {

            includeMetaExtras_ = input.readBool();
            break;
          }
          // Tag 50 is field 6 with wire type 2 (length-delimited). If opts occurs twice, the
          // second copy is merged over the first rather than replacing it. For example, a first
          // Options followed by a second yields the first's values overlaid with those set in the
          // second.
          case 50: {
            Options.Builder subBuilder = null;
            if (opts_ != null) {
              subBuilder = opts_.toBuilder();
            }
            opts_ = input.readMessage(Options.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(opts_);
              opts_ = subBuilder.buildPartial();
            }

            break;
          }
          // parseUnknownField returns false on an end-group tag, which also stops the loop.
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
      // Whatever was decoded before the failure is attached to the exception, so a caller such as
      // Builder.mergeFrom can still recover the partial message.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so the unfinished message attached to a thrown
      // exception still carries the unknown fields read so far.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            GetFramesByIndexRequest.class, Builder.class);
  }

  /**
   * These numbers are the field numbers used when building wire tags in writeTo and
   * getSerializedSize, and they are mixed into hashCode.
   */
  public static final int FRAME_INDEX_LO_FIELD_NUMBER = 1;
  private int frameIndexLo_;

  /**
   * <code>int32 frame_index_lo = 1;</code>
   */
  @java.lang.Override
  public int getFrameIndexLo() {
    return frameIndexLo_;
  }

  public static final int FRAME_INDEX_HI_FIELD_NUMBER = 2;
  private int frameIndexHi_;

  /**
   * <code>int32 frame_index_hi = 2;</code>
   */
  @java.lang.Override
  public int getFrameIndexHi() {
    return frameIndexHi_;
  }

  public static final int INCLUDE_DATA_FIELD_NUMBER = 3;
  private boolean includeData_;

  /**
   * <code>bool include_data = 3;</code>
   */
  @java.lang.Override
  public boolean getIncludeData() {
    return includeData_;
  }

  public static final int INCLUDE_META_STANDARD_FIELD_NUMBER = 4;
  private boolean includeMetaStandard_;

  /**
   * <code>bool include_meta_standard = 4;</code>
   */
  @java.lang.Override
  public boolean getIncludeMetaStandard() {
    return includeMetaStandard_;
  }

  public static final int INCLUDE_META_EXTRAS_FIELD_NUMBER = 5;
  private boolean includeMetaExtras_;

  /**
   * <code>bool include_meta_extras = 5;</code>
   */
  @java.lang.Override
  public boolean getIncludeMetaExtras() {
    return includeMetaExtras_;
  }

  public static final int OPTS_FIELD_NUMBER = 6;
  /**
   * A null value means opts is absent. hasOpts reports absence, while getOpts substitutes the
   * empty default instance.
   */
  private Options opts_;

  /**
   * <pre>
   * this field may be left empty, which would mean, use the default values
   * </pre>
   *
   * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
   */
  @java.lang.Override
  public boolean hasOpts() {
    return opts_ != null;
  }

  /**
   * <pre>
   * this field may be left empty, which would mean, use the default values
   * </pre>
   *
   * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
   */
  @java.lang.Override
  public Options getOpts() {
    // Callers never see null here. When opts is absent they get Options.getDefaultInstance(), and
    // only hasOpts can tell that case apart from an explicitly set empty Options.
    return opts_ == null ? Options.getDefaultInstance() : opts_;
  }

  /**
   * <pre>
   * this field may be left empty, which would mean, use the default values
   * </pre>
   *
   * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
   */
  @java.lang.Override
  public OptionsOrBuilder getOptsOrBuilder() {
    return getOpts();
  }

  /**
   * Caches the initialization check: -1 means not yet computed, 1 means true and 0 means false.
   * Only 1 is ever stored, because the message has no required fields.
   */
  private byte memoizedIsInitialized = -1;

  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
      throws IOException {
    // Zero ints and false booleans are skipped, so a message with every scalar at its default and
    // no opts writes only its unknown fields. Once parsed, a field set to 0 cannot be told apart
    // from one never set.
    if (frameIndexLo_ != 0) {
      output.writeInt32(1, frameIndexLo_);
    }
    if (frameIndexHi_ != 0) {
      output.writeInt32(2, frameIndexHi_);
    }
    if (includeData_) {
      output.writeBool(3, includeData_);
    }
    if (includeMetaStandard_) {
      output.writeBool(4, includeMetaStandard_);
    }
    if (includeMetaExtras_) {
      output.writeBool(5, includeMetaExtras_);
    }
    if (opts_ != null) {
      output.writeMessage(6, getOpts());
    }
    // Unknown fields are appended after the known ones, which keeps data from fields this class
    // does not declare intact across a read and write.
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize starts at -1, meaning not yet computed. Caching is sound only because the
    // instance never changes after it is built.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    // Each int32 costs one tag byte plus its varint. For example, frameIndexLo_ = 5 adds 2 bytes,
    // while a negative value is sign-extended to a 10-byte varint and adds 11.
    if (frameIndexLo_ != 0) {
      size += CodedOutputStream
          .computeInt32Size(1, frameIndexLo_);
    }
    if (frameIndexHi_ != 0) {
      size += CodedOutputStream
          .computeInt32Size(2, frameIndexHi_);
    }
    if (includeData_) {
      size += CodedOutputStream
          .computeBoolSize(3, includeData_);
    }
    if (includeMetaStandard_) {
      size += CodedOutputStream
          .computeBoolSize(4, includeMetaStandard_);
    }
    if (includeMetaExtras_) {
      size += CodedOutputStream
          .computeBoolSize(5, includeMetaExtras_);
    }
    // A present opts adds its tag, a length varint and the nested size. Even an empty Options
    // still costs 2 bytes, one for tag 50 and one for the length 0.
    if (opts_ != null) {
      size += CodedOutputStream
          .computeMessageSize(6, getOpts());
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof GetFramesByIndexRequest)) {
      // An object of another type is handed to the base class comparison instead of being rejected
      // here.
      return super.equals(obj);
    }
    GetFramesByIndexRequest other = (GetFramesByIndexRequest) obj;

    if (getFrameIndexLo()
        != other.getFrameIndexLo()) {
      return false;
    }
    if (getFrameIndexHi()
        != other.getFrameIndexHi()) {
      return false;
    }
    if (getIncludeData()
        != other.getIncludeData()) {
      return false;
    }
    if (getIncludeMetaStandard()
        != other.getIncludeMetaStandard()) {
      return false;
    }
    if (getIncludeMetaExtras()
        != other.getIncludeMetaExtras()) {
      return false;
    }
    // Presence is compared first, so an absent opts never equals an explicitly set empty Options,
    // even though getOpts returns equal values for both.
    if (hasOpts() != other.hasOpts()) {
      return false;
    }
    if (hasOpts()) {
      if (!getOpts()
          .equals(other.getOpts())) {
        return false;
      }
    }
    if (!unknownFields.equals(other.unknownFields)) {
      return false;
    }
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // A stored value of 0 means not yet computed. A hash that happens to come out as 0 is simply
    // recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each field contributes its number and then its value, so equal values held in different
    // fields still change the hash. opts contributes only when present, which mirrors equals.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + FRAME_INDEX_LO_FIELD_NUMBER;
    hash = (53 * hash) + getFrameIndexLo();
    hash = (37 * hash) + FRAME_INDEX_HI_FIELD_NUMBER;
    hash = (53 * hash) + getFrameIndexHi();
    hash = (37 * hash) + INCLUDE_DATA_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getIncludeData());
    hash = (37 * hash) + INCLUDE_META_STANDARD_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getIncludeMetaStandard());
    hash = (37 * hash) + INCLUDE_META_EXTRAS_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getIncludeMetaExtras());
    if (hasOpts()) {
      hash = (37 * hash) + OPTS_FIELD_NUMBER;
      hash = (53 * hash) + getOpts().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER, which runs the stream constructor and then
   * checks initialization. For this type that check always passes.
   */
  public static GetFramesByIndexRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static GetFramesByIndexRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GetFramesByIndexRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static GetFramesByIndexRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GetFramesByIndexRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static GetFramesByIndexRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GetFramesByIndexRequest parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static GetFramesByIndexRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * The delimited forms first read a varint length prefix and then parse exactly that many bytes,
   * so several messages can share one stream.
   */
  public static GetFramesByIndexRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static GetFramesByIndexRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static GetFramesByIndexRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static GetFramesByIndexRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() {
    return newBuilder();
  }
  public static Builder newBuilder() {
    // Because toBuilder sees the default instance, this returns a fresh empty Builder without
    // doing a merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(GetFramesByIndexRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Building from the default instance skips the merge, since merging an all-default message
    // would change nothing.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports its changes to that parent, which is how a builder nested in
    // a larger message invalidates the enclosing builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.norterix.batmass.io.ms.api.GetFramesByIndexRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      GetFramesByIndexRequestOrBuilder {
    /**
     * Returns the same descriptor as the message class, so reflection on a builder and on a built
     * message agree.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              GetFramesByIndexRequest.class, Builder.class);
    }

    // Construct using .com.norterix.batmass.io.ms.api.GetFramesByIndexRequest.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GetFramesByIndexRequest.alwaysUseFieldBuilders) {
      }
    }
    @java.lang.Override
    public Builder clear() {
      super.clear();
      // Resets every field to the state of a fresh Builder. If a field builder for opts exists it
      // is discarded, and later opts accessors fall back to the plain opts_ value.
      frameIndexLo_ = 0;

      frameIndexHi_ = 0;

      includeData_ = false;

      includeMetaStandard_ = false;

      includeMetaExtras_ = false;

      if (optsBuilder_ == null) {
        opts_ = null;
      } else {
        opts_ = null;
        optsBuilder_ = null;
      }
      return this;
    }

    @java.lang.Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor;
    }

    @java.lang.Override
    public GetFramesByIndexRequest getDefaultInstanceForType() {
      return GetFramesByIndexRequest.getDefaultInstance();
    }

    @java.lang.Override
    public GetFramesByIndexRequest build() {
      // Same as buildPartial followed by the initialization check. With no required fields that
      // check cannot fail.
      GetFramesByIndexRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public GetFramesByIndexRequest buildPartial() {
      GetFramesByIndexRequest result = new GetFramesByIndexRequest(this);
      // Scalars are copied by value into the new message, so later changes to this builder do not
      // affect messages built earlier.
      result.frameIndexLo_ = frameIndexLo_;
      result.frameIndexHi_ = frameIndexHi_;
      result.includeData_ = includeData_;
      result.includeMetaStandard_ = includeMetaStandard_;
      result.includeMetaExtras_ = includeMetaExtras_;
      // When opts is held in a field builder, that builder is built here. The result therefore
      // carries a non-null opts even if only getOptsBuilder was ever called.
      if (optsBuilder_ == null) {
        result.opts_ = opts_;
      } else {
        result.opts_ = optsBuilder_.build();
      }
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      return super.clone();
    }
    @java.lang.Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(Message other) {
      // A message of this exact type takes the typed merge below. Any other message goes through
      // the base class's descriptor-driven merge.
      if (other instanceof GetFramesByIndexRequest) {
        return mergeFrom((GetFramesByIndexRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(GetFramesByIndexRequest other) {
      // Merging the default instance cannot change anything, so the method returns at once.
      if (other == GetFramesByIndexRequest.getDefaultInstance()) {
        return this;
      }
      // Only non-default scalars are copied. A source holding 0 or false therefore never
      // overwrites a value already set in this builder, and clearing a field takes an explicit
      // clear call.
      if (other.getFrameIndexLo() != 0) {
        setFrameIndexLo(other.getFrameIndexLo());
      }
      if (other.getFrameIndexHi() != 0) {
        setFrameIndexHi(other.getFrameIndexHi());
      }
      if (other.getIncludeData()) {
        setIncludeData(other.getIncludeData());
      }
      if (other.getIncludeMetaStandard()) {
        setIncludeMetaStandard(other.getIncludeMetaStandard());
      }
      if (other.getIncludeMetaExtras()) {
        setIncludeMetaExtras(other.getIncludeMetaExtras());
      }
      // Opts is merged rather than replaced, so fields already set in this builder's Options
      // survive unless the source sets them too.
      if (other.hasOpts()) {
        mergeOpts(other.getOpts());
      }
      // Unknown fields from the source are appended, and onChanged then notifies any parent
      // builder once for the whole merge.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No field is required, so a builder can always be built.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      GetFramesByIndexRequest parsedMessage = null;
      try {
        // Parses into a separate message and merges it in afterwards, so a parse failure cannot
        // leave this builder half-written by the stream constructor.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure the partially decoded message is taken from the exception and merged in the
        // finally block before the underlying IOException is rethrown. A caller therefore keeps
        // every field read up to the error.
        parsedMessage = (GetFramesByIndexRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Builder copy of frame_index_lo. Like all scalars here it starts at 0, the value that writeTo
     * omits.
     */
    private int frameIndexLo_ ;
    /**
     * <code>int32 frame_index_lo = 1;</code>
     */
    @java.lang.Override
    public int getFrameIndexLo() {
      return frameIndexLo_;
    }
    /**
     * <code>int32 frame_index_lo = 1;</code>
     */
    public Builder setFrameIndexLo(int value) {
      
      // onChanged tells a parent builder, if there is one, that this builder changed, so the
      // parent does not reuse a stale built message.
      frameIndexLo_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int32 frame_index_lo = 1;</code>
     */
    public Builder clearFrameIndexLo() {
      
      frameIndexLo_ = 0;
      onChanged();
      return this;
    }

    private int frameIndexHi_ ;
    /**
     * <code>int32 frame_index_hi = 2;</code>
     */
    @java.lang.Override
    public int getFrameIndexHi() {
      return frameIndexHi_;
    }
    /**
     * <code>int32 frame_index_hi = 2;</code>
     */
    public Builder setFrameIndexHi(int value) {
      
      frameIndexHi_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int32 frame_index_hi = 2;</code>
     */
    public Builder clearFrameIndexHi() {
      
      frameIndexHi_ = 0;
      onChanged();
      return this;
    }

    private boolean includeData_ ;
    /**
     * <code>bool include_data = 3;</code>
     */
    @java.lang.Override
    public boolean getIncludeData() {
      return includeData_;
    }
    /**
     * <code>bool include_data = 3;</code>
     */
    public Builder setIncludeData(boolean value) {
      
      includeData_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>bool include_data = 3;</code>
     */
    public Builder clearIncludeData() {
      
      includeData_ = false;
      onChanged();
      return this;
    }

    private boolean includeMetaStandard_ ;
    /**
     * <code>bool include_meta_standard = 4;</code>
     */
    @java.lang.Override
    public boolean getIncludeMetaStandard() {
      return includeMetaStandard_;
    }
    /**
     * <code>bool include_meta_standard = 4;</code>
     */
    public Builder setIncludeMetaStandard(boolean value) {
      
      includeMetaStandard_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>bool include_meta_standard = 4;</code>
     */
    public Builder clearIncludeMetaStandard() {
      
      includeMetaStandard_ = false;
      onChanged();
      return this;
    }

    private boolean includeMetaExtras_ ;
    /**
     * <code>bool include_meta_extras = 5;</code>
     */
    @java.lang.Override
    public boolean getIncludeMetaExtras() {
      return includeMetaExtras_;
    }
    /**
     * <code>bool include_meta_extras = 5;</code>
     */
    public Builder setIncludeMetaExtras(boolean value) {
      
      includeMetaExtras_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>bool include_meta_extras = 5;</code>
     */
    public Builder clearIncludeMetaExtras() {
      
      includeMetaExtras_ = false;
      onChanged();
      return this;
    }

    /**
     * Opts lives in one of two places. It stays in opts_ until getOptsFieldBuilder creates
     * optsBuilder_, and from then on opts_ is null and every access goes through the field
     * builder.
     */
    private Options opts_;
    private SingleFieldBuilderV3<
        Options, Options.Builder, OptionsOrBuilder> optsBuilder_;
    /**
     * <pre>
     * this field may be left empty, which would mean, use the default values
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
     */
    @java.lang.Override
    public boolean hasOpts() {
      // Once the field builder exists, opts counts as present even if nothing was ever set through
      // it.
      return optsBuilder_ != null || opts_ != null;
    }
    /**
     * <pre>
     * this field may be left empty, which would mean, use the default values
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
     */
    @java.lang.Override
    public Options getOpts() {
      // The check for which storage is live comes first. Reading opts_ while the field builder
      // exists would see null and wrongly return the default instance.
      if (optsBuilder_ == null) {
        return opts_ == null ? Options.getDefaultInstance() : opts_;
      } else {
        return optsBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * this field may be left empty, which would mean, use the default values
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
     */
    public Builder setOpts(Options value) {
      // Without a field builder a null value is rejected with NullPointerException. With one, the
      // value is passed to the field builder's setMessage.
      if (optsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        opts_ = value;
        onChanged();
      } else {
        optsBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
     * this field may be left empty, which would mean, use the default values
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
     */
    public Builder setOpts(
        Options.Builder builderForValue) {
      if (optsBuilder_ == null) {
        // The passed builder is built immediately, so later changes to that builder do not reach
        // this one.
        opts_ = builderForValue.build();
        onChanged();
      } else {
        optsBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
     * this field may be left empty, which would mean, use the default values
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
     */
    public Builder mergeOpts(Options value) {
      // Merges value into any existing opts. For example, with existing options A and incoming B,
      // the result is a copy of A with B's contents merged over it. With no existing opts, value
      // is stored as is, without a copy.
      if (optsBuilder_ == null) {
        if (opts_ != null) {
          opts_ =
              Options.newBuilder(opts_).mergeFrom(value).buildPartial();
        } else {
          opts_ = value;
        }
        onChanged();
      } else {
        optsBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
     * this field may be left empty, which would mean, use the default values
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
     */
    public Builder clearOpts() {
      // Either way opts becomes absent. The field builder is dropped rather than cleared, so a
      // later getOptsBuilder starts again from the default instance.
      if (optsBuilder_ == null) {
        opts_ = null;
        onChanged();
      } else {
        opts_ = null;
        optsBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
     * this field may be left empty, which would mean, use the default values
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
     */
    public Options.Builder getOptsBuilder() {
      
      // Switches opts to field-builder storage and returns the nested builder for in-place edits.
      // This alone makes hasOpts true and causes buildPartial to emit an opts field.
      onChanged();
      return getOptsFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * this field may be left empty, which would mean, use the default values
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
     */
    @java.lang.Override
    public OptionsOrBuilder getOptsOrBuilder() {
      // Returns the live nested builder when one exists, so reads reflect edits that have not been
      // built yet.
      if (optsBuilder_ != null) {
        return optsBuilder_.getMessageOrBuilder();
      } else {
        return opts_ == null ?
            Options.getDefaultInstance() : opts_;
      }
    }
    /**
     * <pre>
     * this field may be left empty, which would mean, use the default values
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
     */
    private SingleFieldBuilderV3<
        Options, Options.Builder, OptionsOrBuilder>
        getOptsFieldBuilder() {
      // Created lazily and seeded from getOpts(), so an absent opts starts as an empty Options.
      // getParentForChildren lets nested edits notify this builder.
      if (optsBuilder_ == null) {
        optsBuilder_ = new SingleFieldBuilderV3<
            Options, Options.Builder, OptionsOrBuilder>(
                getOpts(),
                getParentForChildren(),
                isClean());
        // Clearing opts_ keeps the invariant that only one of the two storage fields is in use.
        opts_ = null;
      }
      return optsBuilder_;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }

  private static final GetFramesByIndexRequest DEFAULT_INSTANCE;
  static {
    // The shared all-default instance: both indices 0, all flags false and no opts. mergeFrom and
    // toBuilder compare against it by identity.
    DEFAULT_INSTANCE = new GetFramesByIndexRequest();
  }

  public static GetFramesByIndexRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<GetFramesByIndexRequest>
      PARSER = new AbstractParser<GetFramesByIndexRequest>() {
    @java.lang.Override
    public GetFramesByIndexRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse creates a new message through the stream constructor. The partial form does no
      // initialization check of its own.
      return new GetFramesByIndexRequest(input, extensionRegistry);
    }
  };

  public static Parser<GetFramesByIndexRequest> parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser<GetFramesByIndexRequest> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public GetFramesByIndexRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
