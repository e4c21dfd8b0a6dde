package unnamed;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.List;

/**
 * Immutable message with eight fields. Scalars left at zero and empty lists are never written, so
 * they cannot be told apart from unset on the wire. Instances are built only through
 * TelemetryBuilder or PARSER.
 */
public final class Telemetry extends GeneratedMessageV3 implements TelemetryOrBuilder {
  // Use Telemetry.newBuilder() to construct.
  private Telemetry(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Constructs the default instance. It holds the zero of every field and shares the empty float
   * lists.
   */
  private Telemetry() {
    mode_ = 0;
    channel_ = 0;
    gain_ = 0F;
    offset_ = 0;
    samples_ = emptyFloatList();
    weights_ = emptyFloatList();
    threshold_ = 0F;
    scale_ = 0F;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new Telemetry();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // Both the message and its builder use the scanRequest descriptor and accessor table.
    return RealTimeProto.scanRequestDescriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return RealTimeProto.scanRequestFieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Telemetry.class, TelemetryBuilder.class);
  }

  private int mode_;
  /**
   * <code>int32 mode = 17;</code>
   * @return The mode.
   */
  public int getMode() {
    return mode_;
  }

  private int channel_;
  /**
   * <code>int32 channel = 6;</code>
   * @return The channel.
   */
  public int getChannel() {
    return channel_;
  }

  private float gain_;
  /**
   * <code>float gain = 7;</code>
   * @return The gain.
   */
  public float getGain() {
    return gain_;
  }

  private int offset_;
  /**
   * <code>int32 offset = 8;</code>
   * @return The offset.
   */
  public int getOffset() {
    return offset_;
  }

  private Internal.FloatList samples_ = emptyFloatList();
  /**
   * <code>repeated float samples = 9;</code>
   * @return A list containing the samples.
   */
  public List<Float>
      getSamplesList() {
    return samples_;
  }
  /**
   * <code>repeated float samples = 9;</code>
   * @return The count of samples.
   */
  public int getSamplesCount() {
    return samples_.size();
  }
  /**
   * <code>repeated float samples = 9;</code>
   * @param index The index of the element to return.
   * @return The samples at the given index.
   */
  public float getSamples(int index) {
    return samples_.getFloat(index);
  }
  /**
   * Byte length of the packed samples payload, cached by getSerializedSize for writeTo to emit as
   * the length prefix. A value of -1 means it has not been computed yet.
   */
  private int samplesMemoizedSerializedSize = -1;

  private Internal.FloatList weights_ = emptyFloatList();
  /**
   * <code>repeated float weights = 10;</code>
   * @return A list containing the weights.
   */
  public List<Float>
      getWeightsList() {
    return weights_;
  }
  /**
   * <code>repeated float weights = 10;</code>
   * @return The count of weights.
   */
  public int getWeightsCount() {
    return weights_.size();
  }
  /**
   * <code>repeated float weights = 10;</code>
   * @param index The index of the element to return.
   * @return The weights at the given index.
   */
  public float getWeights(int index) {
    return weights_.getFloat(index);
  }
  /**
   * Same as samplesMemoizedSerializedSize, for the packed weights payload.
   */
  private int weightsMemoizedSerializedSize = -1;

  private float threshold_;
  /**
   * <code>float threshold = 11;</code>
   * @return The threshold.
   */
  public float getThreshold() {
    return threshold_;
  }

  private float scale_;
  /**
   * <code>float scale = 12;</code>
   * @return The scale.
   */
  public float getScale() {
    return scale_;
  }

  /**
   * Cache of the initialization check: -1 means not computed, 0 means false, 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  /**
   * The message has no required fields, so this always ends up true.
   */
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Fields are written in field-number order: 6, 7, 8, 9, 10, 11, 12, then 17. Zero scalars and
   * empty lists are skipped.
   */
  @Override
  public void
  writeTo(CodedOutputStream output)
                      throws IOException {
    // This call is required, not just a size check. It fills samplesMemoizedSerializedSize and
    // weightsMemoizedSerializedSize, which are written as length prefixes below. Without it the
    // prefixes would still be -1.
    getSerializedSize();

    if (channel_ != 0) {
      output.writeInt32(6, channel_);
    }
    // The check uses raw bits, so -0.0f, whose bits are not zero, is still written. Only +0.0f is
    // skipped.
    if (java.lang.Float.floatToRawIntBits(gain_) != 0) {
      output.writeFloat(7, gain_);
    }
    if (offset_ != 0) {
      output.writeInt32(8, offset_);
    }
    if (getSamplesList().size() > 0) {
      // 74 is the packed tag for field 9, computed as (9 << 3) | 2 for a length-delimited value.
      output.writeUInt32NoTag(74);
      output.writeUInt32NoTag(samplesMemoizedSerializedSize);
    }
    // No per-element tag is written. The payload is fixed 4-byte floats, matching the 4 * count
    // used in getSerializedSize.
    for (int i = 0; i < samples_.size(); i++) {
      output.writeFloatNoTag(samples_.getFloat(i));
    }
    if (getWeightsList().size() > 0) {
      // 82 is the packed tag for field 10, computed as (10 << 3) | 2.
      output.writeUInt32NoTag(82);
      output.writeUInt32NoTag(weightsMemoizedSerializedSize);
    }
    for (int i = 0; i < weights_.size(); i++) {
      output.writeFloatNoTag(weights_.getFloat(i));
    }
    if (java.lang.Float.floatToRawIntBits(threshold_) != 0) {
      output.writeFloat(11, threshold_);
    }
    if (java.lang.Float.floatToRawIntBits(scale_) != 0) {
      output.writeFloat(12, scale_);
    }
    if (mode_ != 0) {
      output.writeInt32(17, mode_);
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * The result is memoized in memoizedSize, where -1 means not yet computed. This is safe because
   * the message is immutable.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (channel_ != 0) {
      size += CodedOutputStream.computeInt32Size(6, channel_);
    }
    if (java.lang.Float.floatToRawIntBits(gain_) != 0) {
      size += CodedOutputStream.computeFloatSize(7, gain_);
    }
    if (offset_ != 0) {
      size += CodedOutputStream.computeInt32Size(8, offset_);
    }
    {
      int dataSize = 0;
      // Packed floats take a fixed 4 bytes each. For example, 3 samples give dataSize 12.
      dataSize = 4 * getSamplesList().size();
      size += dataSize;
      if (!getSamplesList().isEmpty()) {
        // This adds one byte for tag 74. Together with the varint length, 3 samples cost 1 + 1 +
        // 12 = 14 bytes.
        size += 1;
        size += CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      // The packed size is stored even when it is 0. writeTo emits the length only when the list
      // is non-empty.
      samplesMemoizedSerializedSize = dataSize;
    }
    {
      int dataSize = 0;
      dataSize = 4 * getWeightsList().size();
      size += dataSize;
      if (!getWeightsList().isEmpty()) {
        size += 1;
        size += CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      weightsMemoizedSerializedSize = dataSize;
    }
    if (java.lang.Float.floatToRawIntBits(threshold_) != 0) {
      size += CodedOutputStream.computeFloatSize(11, threshold_);
    }
    if (java.lang.Float.floatToRawIntBits(scale_) != 0) {
      size += CodedOutputStream.computeFloatSize(12, scale_);
    }
    if (mode_ != 0) {
      // Field number 17 needs a two-byte tag, because 136 does not fit in one varint byte.
      size += CodedOutputStream.computeInt32Size(17, mode_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Floats are compared with floatToIntBits. Two NaNs therefore count as equal, while 0.0f and
   * -0.0f count as different. Unknown fields must also match.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof Telemetry)) {
      // Any other type falls back to the generic descriptor-based comparison.
      return super.equals(obj);
    }
    Telemetry other = (Telemetry) obj;

    if (getMode()
        != other.getMode()) return false;
    if (getChannel()
        != other.getChannel()) return false;
    if (java.lang.Float.floatToIntBits(getGain())
        != java.lang.Float.floatToIntBits(
            other.getGain())) return false;
    if (getOffset()
        != other.getOffset()) return false;
    if (!getSamplesList()
        .equals(other.getSamplesList())) return false;
    if (!getWeightsList()
        .equals(other.getWeightsList())) return false;
    if (java.lang.Float.floatToIntBits(getThreshold())
        != java.lang.Float.floatToIntBits(
            other.getThreshold())) return false;
    if (java.lang.Float.floatToIntBits(getScale())
        != java.lang.Float.floatToIntBits(
            other.getScale())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  /**
   * The hash is cached in memoizedHashCode, where 0 means not yet computed. Each field number is
   * mixed in before its value.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + 17;
    hash = (53 * hash) + getMode();
    hash = (37 * hash) + 6;
    hash = (53 * hash) + getChannel();
    hash = (37 * hash) + 7;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getGain());
    hash = (37 * hash) + 8;
    hash = (53 * hash) + getOffset();
    // Empty lists add nothing to the hash, which matches how they are skipped on the wire.
    if (getSamplesCount() > 0) {
      hash = (37 * hash) + 9;
      hash = (53 * hash) + getSamplesList().hashCode();
    }
    if (getWeightsCount() > 0) {
      hash = (37 * hash) + 10;
      hash = (53 * hash) + getWeightsList().hashCode();
    }
    hash = (37 * hash) + 11;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getThreshold());
    hash = (37 * hash) + 12;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getScale());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  @Override
  public TelemetryBuilder newBuilderForType() { return newBuilder(); }
  public static TelemetryBuilder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  @Override
  public TelemetryBuilder toBuilder() {
    // The default instance has nothing to copy, so it gets a plain new builder.
    return this == DEFAULT_INSTANCE
        ? new TelemetryBuilder() : new TelemetryBuilder().mergeFrom(this);
  }

  @Override
  protected TelemetryBuilder newBuilderForType(
      BuilderParent parent) {
    TelemetryBuilder builder = new TelemetryBuilder(parent);
    return builder;
  }

  /**
   * Mutable builder for Telemetry. bitField0_ records which fields were set: bit 0x01 is mode,
   * 0x02 channel, 0x04 gain, 0x08 offset, 0x10 samples, 0x20 weights, 0x40 threshold, 0x80 scale.
   */
  public static final class TelemetryBuilder extends
      GeneratedMessageV3.Builder<TelemetryBuilder> implements
      TelemetryOrBuilder {
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RealTimeProto.scanRequestFieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Telemetry.class, TelemetryBuilder.class);
    }

    // Construct using Telemetry.newBuilder()
    private TelemetryBuilder() {

    }

    private TelemetryBuilder(
        BuilderParent parent) {
      super(parent);

    }
    @Override
    public TelemetryBuilder clear() {
      super.clear();
      // Clearing the bits matters. Otherwise buildPartial0 would copy the reset values over the
      // defaults for no reason.
      bitField0_ = 0;
      mode_ = 0;
      channel_ = 0;
      gain_ = 0F;
      offset_ = 0;
      samples_ = emptyFloatList();
      weights_ = emptyFloatList();
      threshold_ = 0F;
      scale_ = 0F;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RealTimeProto.scanRequestDescriptor;
    }

    @Override
    public Telemetry getDefaultInstanceForType() {
      return Telemetry.getDefaultInstance();
    }

    /**
     * isInitialized is always true here, so this throw cannot happen for this message.
     */
    @Override
    public Telemetry build() {
      Telemetry result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Telemetry buildPartial() {
      Telemetry result = new Telemetry(this);
      // With no bits set, the result keeps the defaults from the private constructor.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(Telemetry result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.mode_ = mode_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.channel_ = channel_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.gain_ = gain_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.offset_ = offset_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        // The list is frozen before it is shared with the result. A later edit in this builder
        // then makes a copy through ensureSamplesIsMutable instead of changing the built message.
        samples_.makeImmutable();
        result.samples_ = samples_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        weights_.makeImmutable();
        result.weights_ = weights_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.threshold_ = threshold_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.scale_ = scale_;
      }
    }

    @Override
    public TelemetryBuilder clone() {
      return super.clone();
    }
    @Override
    public TelemetryBuilder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public TelemetryBuilder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public TelemetryBuilder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public TelemetryBuilder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public TelemetryBuilder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public TelemetryBuilder mergeFrom(Message other) {
      if (other instanceof Telemetry) {
        return mergeFrom((Telemetry)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Scalars are copied only when they are non-zero in other. Lists are appended to this
     * builder's lists, not replaced.
     */
    public TelemetryBuilder mergeFrom(Telemetry other) {
      if (other == Telemetry.getDefaultInstance()) return this;
      if (other.getMode() != 0) {
        setMode(other.getMode());
      }
      if (other.getChannel() != 0) {
        setChannel(other.getChannel());
      }
      if (other.getGain() != 0F) {
        setGain(other.getGain());
      }
      if (other.getOffset() != 0) {
        setOffset(other.getOffset());
      }
      if (!other.samples_.isEmpty()) {
        // When this builder's list is empty, it adopts other's list without copying and marks it
        // immutable. The first append afterwards makes a private copy.
        if (samples_.isEmpty()) {
          samples_ = other.samples_;
          samples_.makeImmutable();
          bitField0_ |= 0x00000010;
        } else {
          ensureSamplesIsMutable();
          samples_.addAll(other.samples_);
        }
        onChanged();
      }
      if (!other.weights_.isEmpty()) {
        if (weights_.isEmpty()) {
          weights_ = other.weights_;
          weights_.makeImmutable();
          bitField0_ |= 0x00000020;
        } else {
          ensureWeightsIsMutable();
          weights_.addAll(other.weights_);
        }
        onChanged();
      }
      if (other.getThreshold() != 0F) {
        setThreshold(other.getThreshold());
      }
      if (other.getScale() != 0F) {
        setScale(other.getScale());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Reads tag/value pairs until the end of input (tag 0) or an end-group tag. A later value for
     * the same scalar overwrites an earlier one, and list values accumulate.
     */
    @Override
    public TelemetryBuilder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      if (extensionRegistry == null) {
        // A null registry is rejected up front, even though no extensions are read.
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 48: {
              channel_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 48
            // 61 is field 7 with wire type 5, a fixed 32-bit float.
            case 61: {
              gain_ = input.readFloat();
              bitField0_ |= 0x00000004;
              break;
            } // case 61
            case 64: {
              offset_ = input.readInt32();
              bitField0_ |= 0x00000008;
              break;
            } // case 64
            // Packed samples are read as one length-delimited block of 4-byte floats. The pushed
            // limit keeps the reads inside that block.
            case 74: {
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              // The up-front allocation is capped at 4096 bytes, which is 1024 floats. A huge
              // declared length therefore cannot force a large allocation before any data has been
              // read. The list still grows as more values arrive.
              int alloc = length > 4096
                  ? 4096
                  : length;
              ensureSamplesCapacity(
                  alloc / 4);

              while (input.getBytesUntilLimit() > 0) {
                // ensureSamplesCapacity has already made the list mutable, so values can be added
                // directly.
                samples_.addFloat(
                    input.readFloat());
              }
              input.popLimit(limit);
              break;
            } // case 74
            // This is an unpacked sample, tag (9 << 3) | 5. Both packed and unpacked forms must be
            // accepted for the same field.
            case 77: {
              float v = input.readFloat();
              ensureSamplesIsMutable();
              samples_.addFloat(v);
              break;
            } // case 77
            case 82: {
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              int alloc = length > 4096
                  ? 4096
                  : length;
              ensureWeightsCapacity(
                  alloc / 4);

              while (input.getBytesUntilLimit() > 0) {
                weights_.addFloat(
                    input.readFloat());
              }
              input.popLimit(limit);
              break;
            } // case 82
            // Unpacked weight, tag (10 << 3) | 5.
            case 85: {
              float v = input.readFloat();
              ensureWeightsIsMutable();
              weights_.addFloat(v);
              break;
            } // case 85
            case 93: {
              threshold_ = input.readFloat();
              bitField0_ |= 0x00000040;
              break;
            } // case 93
            case 101: {
              scale_ = input.readFloat();
              bitField0_ |= 0x00000080;
              break;
            } // case 101
            // 136 is field 17 as a varint, computed as (17 << 3) | 0.
            case 136: {
              mode_ = input.readInt32();
              bitField0_ |= 0x00000001;
              break;
            } // case 136
            default: {
              // Unknown tags are kept in the unknown field set and written back out by writeTo.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Unwraps the exception so a real I/O failure reaches the caller as an IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure, because fields read before the error have already changed the
        // builder.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private int mode_ ;
    /**
     * <code>int32 mode = 17;</code>
     * @param value The mode to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setMode(int value) {

      mode_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private int channel_ ;
    /**
     * <code>int32 channel = 6;</code>
     * @param value The channel to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setChannel(int value) {

      channel_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private float gain_ ;
    /**
     * <code>float gain = 7;</code>
     * @param value The gain to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setGain(float value) {

      gain_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private int offset_ ;
    /**
     * <code>int32 offset = 8;</code>
     * @param value The offset to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setOffset(int value) {

      offset_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    private Internal.FloatList samples_ = emptyFloatList();
    /**
     * Copies a shared or frozen list before any write. It also marks samples as set.
     */
    private void ensureSamplesIsMutable() {
      if (!samples_.isModifiable()) {
        samples_ = makeMutableCopy(samples_);
      }
      bitField0_ |= 0x00000010;
    }
    // Like ensureSamplesIsMutable, but sizes a new copy for the expected number of packed values.
    private void ensureSamplesCapacity(int capacity) {
      if (!samples_.isModifiable()) {
        samples_ = makeMutableCopy(samples_, capacity);
      }
      bitField0_ |= 0x00000010;
    }

    private Internal.FloatList weights_ = emptyFloatList();
    private void ensureWeightsIsMutable() {
      if (!weights_.isModifiable()) {
        weights_ = makeMutableCopy(weights_);
      }
      bitField0_ |= 0x00000020;
    }
    // Like ensureWeightsIsMutable, but sizes a new copy for the expected number of packed values.
    private void ensureWeightsCapacity(int capacity) {
      if (!weights_.isModifiable()) {
        weights_ = makeMutableCopy(weights_, capacity);
      }
      bitField0_ |= 0x00000020;
    }

    private float threshold_ ;
    /**
     * <code>float threshold = 11;</code>
     * @param value The threshold to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setThreshold(float value) {

      threshold_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

    private float scale_ ;
    /**
     * <code>float scale = 12;</code>
     * @param value The scale to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setScale(float value) {

      scale_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    @Override
    public final TelemetryBuilder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final TelemetryBuilder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }

  /**
   * Shared empty message, returned by getDefaultInstance and used as the starting point of
   * newBuilder.
   */
  private static final Telemetry DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Telemetry();
  }

  public static Telemetry getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Telemetry>
      PARSER = new AbstractParser<Telemetry>() {
    // On any failure, the thrown exception carries whatever was parsed so far as the unfinished
    // message. The result is not checked with isInitialized here.
    @Override
    public Telemetry parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      TelemetryBuilder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  @Override
  public Parser<Telemetry> getParserForType() {
    return PARSER;
  }

  @Override
  public Telemetry getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
