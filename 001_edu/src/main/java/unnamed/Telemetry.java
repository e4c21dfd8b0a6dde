/*
 * Defines an immutable protobuf message holding int32 values type, scanNum and charge, float
 * values precursorMz, isolationWindowLowerMz and isolationWindowUpperMz, and two packed float
 * lists, mz and intensity. TelemetryBuilder gathers values through setters, through mergeFrom of
 * another Telemetry, or by parsing a CodedInputStream, and records each field it sets in
 * bitField0_. buildPartial then copies only the marked fields into a new Telemetry. On output,
 * getSerializedSize must run before writeTo emits the packed lengths, and writeTo calls it itself.
 * PARSER drives the builder's stream parsing and attaches the partly read message to any error it
 * throws.
 */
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
 * Fields default to zero or an empty list, and zero scalars and empty lists are left off the wire,
 * so after a parse a field sent as zero cannot be told apart from one that was never sent.
 */
public final class Telemetry extends GeneratedMessageV3 implements TelemetryOrBuilder {
  // Use Telemetry.newBuilder() to construct.
  private Telemetry(GeneratedMessageV3.Builder<?> builder) {
    // Every field starts at its Java default or its empty-list initializer; buildPartial0 then
    // overwrites only the fields the builder marked as set.
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and by newInstance, so both start from all-zero scalars and the
   * shared empty lists.
   */
  private Telemetry() {
    type_ = 0;
    scanNum_ = 0;
    precursorMz_ = 0F;
    charge_ = 0;
    mz_ = emptyFloatList();
    intensity_ = emptyFloatList();
    isolationWindowLowerMz_ = 0F;
    isolationWindowUpperMz_ = 0F;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the protobuf runtime a fresh empty instance, independent of DEFAULT_INSTANCE.
    return new Telemetry();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // The same descriptor backs TelemetryBuilder.getDescriptorForType, so the message and its
    // builder describe one schema.
    return RealTimeProto.scanRequestDescriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The table is bound on the first call and reused afterwards, which is why the message and the
    // builder both pass the same two classes.
    return RealTimeProto.scanRequestFieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Telemetry.class, TelemetryBuilder.class);
  }

  /**
   * Field 17 has the highest number, so its varint tag, 136, needs two bytes on the wire, while
   * the other fields need one.
   */
  private int type_;
  /**
   * <code>int32 type = 17;</code>
   * @return The type.
   */
  public int getType() {
    return type_;
  }

  private int scanNum_;
  /**
   * <code>int32 scanNum = 6;</code>
   * @return The scanNum.
   */
  public int getScanNum() {
    return scanNum_;
  }

  private float precursorMz_;
  /**
   * <code>float precursorMz = 7;</code>
   * @return The precursorMz.
   */
  public float getPrecursorMz() {
    return precursorMz_;
  }

  private int charge_;
  /**
   * <code>int32 charge = 8;</code>
   * @return The charge.
   */
  public int getCharge() {
    return charge_;
  }

  private Internal.FloatList mz_ = emptyFloatList();
  /**
   * <code>repeated float mz = 9;</code>
   * @return A list containing the mz.
   */
  public List<Float>
      getMzList() {
    // Returns the internal list itself, either the shared empty list or a list that buildPartial0
    // or mergeFrom froze, so callers share it and do not get a copy.
    return mz_;
  }
  /**
   * <code>repeated float mz = 9;</code>
   * @return The count of mz.
   */
  public int getMzCount() {
    return mz_.size();
  }
  /**
   * <code>repeated float mz = 9;</code>
   * @param index The index of the element to return.
   * @return The mz at the given index.
   */
  public float getMz(int index) {
    // The index must lie in [0, getMzCount()); no bounds check is done here beyond the one the
    // list performs.
    return mz_.getFloat(index);
  }
  /**
   * Byte length of the packed mz payload, cached by getSerializedSize for writeTo to emit as
   * the length prefix. A value of -1 means it has not been computed yet.
   */
  private int mzMemoizedSerializedSize = -1;

  /**
   * mz and intensity are kept as separate lists, and no code here requires their counts to match.
   */
  private Internal.FloatList intensity_ = emptyFloatList();
  /**
   * <code>repeated float intensity = 10;</code>
   * @return A list containing the intensity.
   */
  public List<Float>
      getIntensityList() {
    return intensity_;
  }
  /**
   * <code>repeated float intensity = 10;</code>
   * @return The count of intensity.
   */
  public int getIntensityCount() {
    return intensity_.size();
  }
  /**
   * <code>repeated float intensity = 10;</code>
   * @param index The index of the element to return.
   * @return The intensity at the given index.
   */
  public float getIntensity(int index) {
    return intensity_.getFloat(index);
  }
  /**
   * Same as mzMemoizedSerializedSize, for the packed intensity payload.
   */
  private int intensityMemoizedSerializedSize = -1;

  /**
   * The lower and upper bounds are independent floats, and nothing here checks that lower is at
   * most upper.
   */
  private float isolationWindowLowerMz_;
  /**
   * <code>float isolationWindowLowerMz = 11;</code>
   * @return The isolationWindowLowerMz.
   */
  public float getIsolationWindowLowerMz() {
    return isolationWindowLowerMz_;
  }

  private float isolationWindowUpperMz_;
  /**
   * <code>float isolationWindowUpperMz = 12;</code>
   * @return The isolationWindowUpperMz.
   */
  public float getIsolationWindowUpperMz() {
    return isolationWindowUpperMz_;
  }

  /**
   * -1 means not yet computed, 1 means initialized and 0 means not; this message has no required
   * fields, so the first call stores 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void
  writeTo(CodedOutputStream output)
                      throws IOException {
    // This call is required, not just a size check. It fills mzMemoizedSerializedSize and
    // intensityMemoizedSerializedSize, which are written as length prefixes below. Without it the
    // prefixes would still be -1.
    getSerializedSize();

    // Fields are written in ascending field number, 6 through 12 and then 17, which is the same
    // order getSerializedSize counts them in.
    if (scanNum_ != 0) {
      output.writeInt32(6, scanNum_);
    }
    // Testing raw bits means 0.0f is skipped while -0.0f, whose bits are non-zero, is still
    // written.
    if (java.lang.Float.floatToRawIntBits(precursorMz_) != 0) {
      output.writeFloat(7, precursorMz_);
    }
    if (charge_ != 0) {
      output.writeInt32(8, charge_);
    }
    if (getMzList().size() > 0) {
      // 74 is (9 << 3) | 2, the length-delimited tag; the floats after it carry no tags of their
      // own.
      output.writeUInt32NoTag(74);
      output.writeUInt32NoTag(mzMemoizedSerializedSize);
    }
    // An empty list writes nothing, matching the skipped tag and length above.
    for (int i = 0; i < mz_.size(); i++) {
      output.writeFloatNoTag(mz_.getFloat(i));
    }
    if (getIntensityList().size() > 0) {
      // 82 is (10 << 3) | 2, the packed tag for intensity.
      output.writeUInt32NoTag(82);
      output.writeUInt32NoTag(intensityMemoizedSerializedSize);
    }
    for (int i = 0; i < intensity_.size(); i++) {
      output.writeFloatNoTag(intensity_.getFloat(i));
    }
    if (java.lang.Float.floatToRawIntBits(isolationWindowLowerMz_) != 0) {
      output.writeFloat(11, isolationWindowLowerMz_);
    }
    if (java.lang.Float.floatToRawIntBits(isolationWindowUpperMz_) != 0) {
      output.writeFloat(12, isolationWindowUpperMz_);
    }
    if (type_ != 0) {
      output.writeInt32(17, type_);
    }
    // Unknown fields kept from parsing are written last, so a read followed by a write keeps them.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // The early return does not leave writeTo without prefixes, because the two per-list sizes
    // were already stored during the first full computation.
    if (size != -1) return size;

    size = 0;
    if (scanNum_ != 0) {
      size += CodedOutputStream.computeInt32Size(6, scanNum_);
    }
    if (java.lang.Float.floatToRawIntBits(precursorMz_) != 0) {
      size += CodedOutputStream.computeFloatSize(7, precursorMz_);
    }
    if (charge_ != 0) {
      size += CodedOutputStream.computeInt32Size(8, charge_);
    }
    {
      int dataSize = 0;
      // Packed floats take a fixed 4 bytes each. For example, 3 values give dataSize 12.
      dataSize = 4 * getMzList().size();
      size += dataSize;
      if (!getMzList().isEmpty()) {
        // This adds one byte for tag 74. Together with the varint length, 3 values cost 1 + 1 +
        // 12 = 14 bytes.
        size += 1;
        size += CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      // This is stored even when the list is empty (0), and writeTo uses the value only when the
      // list is non-empty.
      mzMemoizedSerializedSize = dataSize;
    }
    {
      int dataSize = 0;
      // Two intensity values give 8 bytes here, and with the tag byte and the one-byte length the
      // block costs 10 bytes.
      dataSize = 4 * getIntensityList().size();
      size += dataSize;
      if (!getIntensityList().isEmpty()) {
        size += 1;
        // A length below 128 takes one varint byte; 40 floats give 160 bytes of data, which needs
        // a two-byte length.
        size += CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      intensityMemoizedSerializedSize = dataSize;
    }
    if (java.lang.Float.floatToRawIntBits(isolationWindowLowerMz_) != 0) {
      size += CodedOutputStream.computeFloatSize(11, isolationWindowLowerMz_);
    }
    if (java.lang.Float.floatToRawIntBits(isolationWindowUpperMz_) != 0) {
      size += CodedOutputStream.computeFloatSize(12, isolationWindowUpperMz_);
    }
    if (type_ != 0) {
      size += CodedOutputStream.computeInt32Size(17, type_);
    }
    // Counting unknown fields keeps this total equal to what writeTo emits.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     // The same instance short-circuits before any field is compared.
     return true;
    }
    if (!(obj instanceof Telemetry)) {
      // Any other type goes to the superclass comparison instead of returning false directly.
      return super.equals(obj);
    }
    Telemetry other = (Telemetry) obj;

    if (getType()
        != other.getType()) return false;
    if (getScanNum()
        != other.getScanNum()) return false;
    // floatToIntBits makes NaN equal to NaN, and it makes 0.0f and -0.0f differ, unlike ==.
    if (java.lang.Float.floatToIntBits(getPrecursorMz())
        != java.lang.Float.floatToIntBits(
            other.getPrecursorMz())) return false;
    if (getCharge()
        != other.getCharge()) return false;
    // The lists are compared element by element in order, so [1, 2] and [2, 1] are not equal.
    if (!getMzList()
        .equals(other.getMzList())) return false;
    if (!getIntensityList()
        .equals(other.getIntensityList())) return false;
    if (java.lang.Float.floatToIntBits(getIsolationWindowLowerMz())
        != java.lang.Float.floatToIntBits(
            other.getIsolationWindowLowerMz())) return false;
    if (java.lang.Float.floatToIntBits(getIsolationWindowUpperMz())
        != java.lang.Float.floatToIntBits(
            other.getIsolationWindowUpperMz())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks an uncomputed hash, so a hash that happens to come out as 0 is computed again on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each field mixes in its field number and then its value, so equal values in different fields
    // hash differently.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + 17;
    hash = (53 * hash) + getType();
    hash = (37 * hash) + 6;
    hash = (53 * hash) + getScanNum();
    hash = (37 * hash) + 7;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getPrecursorMz());
    hash = (37 * hash) + 8;
    hash = (53 * hash) + getCharge();
    // Empty lists add nothing, which is consistent with equals treating two empty lists as equal.
    if (getMzCount() > 0) {
      hash = (37 * hash) + 9;
      hash = (53 * hash) + getMzList().hashCode();
    }
    if (getIntensityCount() > 0) {
      hash = (37 * hash) + 10;
      hash = (53 * hash) + getIntensityList().hashCode();
    }
    hash = (37 * hash) + 11;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getIsolationWindowLowerMz());
    hash = (37 * hash) + 12;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getIsolationWindowUpperMz());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  @Override
  public TelemetryBuilder newBuilderForType() { return newBuilder(); }
  public static TelemetryBuilder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder() takes the first branch below, so this always yields a fresh
    // empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  @Override
  public TelemetryBuilder toBuilder() {
    // A non-default message is merged into a new builder, which copies its non-zero scalars and
    // adopts its lists in frozen form.
    return this == DEFAULT_INSTANCE
        ? new TelemetryBuilder() : new TelemetryBuilder().mergeFrom(this);
  }

  @Override
  protected TelemetryBuilder newBuilderForType(
      BuilderParent parent) {
    // The parent is handed to the base builder so that it can be told about changes.
    TelemetryBuilder builder = new TelemetryBuilder(parent);
    return builder;
  }

  /**
   * Mutable builder for Telemetry. bitField0_ records which fields were set: bit 0x01 is type,
   * 0x02 scanNum, 0x04 precursorMz, 0x08 charge, 0x10 mz, 0x20 intensity,
   * 0x40 isolationWindowLowerMz, 0x80 isolationWindowUpperMz.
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
      // super.clear() also drops any unknown fields the builder collected.
      super.clear();
      bitField0_ = 0;
      type_ = 0;
      scanNum_ = 0;
      precursorMz_ = 0F;
      charge_ = 0;
      // The lists are replaced instead of emptied, because the old list may already be shared,
      // frozen, with a built message.
      mz_ = emptyFloatList();
      intensity_ = emptyFloatList();
      isolationWindowLowerMz_ = 0F;
      isolationWindowUpperMz_ = 0F;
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

    @Override
    public Telemetry build() {
      // result.isInitialized() never returns false here, so build gives the same result as
      // buildPartial.
      Telemetry result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Telemetry buildPartial() {
      Telemetry result = new Telemetry(this);
      // When no bit is set, the result keeps the constructor defaults and no copying is done.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(Telemetry result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.type_ = type_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.scanNum_ = scanNum_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.precursorMz_ = precursorMz_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.charge_ = charge_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        // The list is frozen before it is shared with the result. A later edit in this builder
        // then makes a copy through ensureMzIsMutable instead of changing the built message.
        mz_.makeImmutable();
        result.mz_ = mz_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        // As with mz, freezing here means later builder edits go through ensureIntensityIsMutable
        // and copy the list first.
        intensity_.makeImmutable();
        result.intensity_ = intensity_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.isolationWindowLowerMz_ = isolationWindowLowerMz_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.isolationWindowUpperMz_ = isolationWindowUpperMz_;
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
      // Only a Telemetry takes the field-by-field merge below; any other message goes through the
      // superclass reflective merge.
      if (other instanceof Telemetry) {
        return mergeFrom((Telemetry)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public TelemetryBuilder mergeFrom(Telemetry other) {
      // The default instance has nothing to merge, so this returns early and skips onChanged.
      if (other == Telemetry.getDefaultInstance()) return this;
      // A zero value from other never overwrites: merging a scanNum of 0 into a builder holding 5
      // leaves 5.
      if (other.getType() != 0) {
        setType(other.getType());
      }
      if (other.getScanNum() != 0) {
        setScanNum(other.getScanNum());
      }
      if (other.getPrecursorMz() != 0F) {
        setPrecursorMz(other.getPrecursorMz());
      }
      if (other.getCharge() != 0) {
        setCharge(other.getCharge());
      }
      // Lists concatenate: a builder holding [1, 2] merged with [3] ends up with [1, 2, 3].
      if (!other.mz_.isEmpty()) {
        if (mz_.isEmpty()) {
          // When the builder's list is empty, other's list is adopted without copying and frozen,
          // so a later add copies it before writing.
          mz_ = other.mz_;
          mz_.makeImmutable();
          bitField0_ |= 0x00000010;
        } else {
          ensureMzIsMutable();
          mz_.addAll(other.mz_);
        }
        onChanged();
      }
      if (!other.intensity_.isEmpty()) {
        if (intensity_.isEmpty()) {
          intensity_ = other.intensity_;
          intensity_.makeImmutable();
          bitField0_ |= 0x00000020;
        } else {
          ensureIntensityIsMutable();
          intensity_.addAll(other.intensity_);
        }
        onChanged();
      }
      if (other.getIsolationWindowLowerMz() != 0F) {
        setIsolationWindowLowerMz(other.getIsolationWindowLowerMz());
      }
      if (other.getIsolationWindowUpperMz() != 0F) {
        setIsolationWindowUpperMz(other.getIsolationWindowUpperMz());
      }
      // Unknown fields from other are merged in rather than replacing the builder's own.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public TelemetryBuilder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any input is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // 48 is (6 << 3) | 0, a varint-encoded int32.
            case 48: {
              scanNum_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 48
            // 61 is (7 << 3) | 5, a fixed 4-byte float.
            case 61: {
              precursorMz_ = input.readFloat();
              bitField0_ |= 0x00000004;
              break;
            } // case 61
            // 64 is (8 << 3) | 0.
            case 64: {
              charge_ = input.readInt32();
              bitField0_ |= 0x00000008;
              break;
            } // case 64
            // Packed mz values are read as one length-delimited block of 4-byte floats. The pushed
            // limit keeps the reads inside that block.
            case 74: {
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              // Pre-sizing is capped at 4096 bytes so a large declared length cannot force a large
              // allocation before the data arrives: a length of 12 gives capacity 3, and a length
              // of 100000 gives 1024, with the list growing as more floats are read.
              int alloc = length > 4096
                  ? 4096
                  : length;
              // A second packed block appends to the values already read rather than replacing
              // them.
              ensureMzCapacity(
                  alloc / 4);

              // If the length is not a multiple of 4, the last readFloat runs past the limit and
              // fails.
              while (input.getBytesUntilLimit() > 0) {
                // ensureMzCapacity has already made the list mutable, so values can be added
                // directly.
                mz_.addFloat(
                    input.readFloat());
              }
              // Restoring the outer limit lets parsing continue with the fields that follow the
              // block.
              input.popLimit(limit);
              break;
            } // case 74
            // This is an unpacked mz value, tag (9 << 3) | 5. Both packed and unpacked forms must
            // be accepted for the same field.
            case 77: {
              float v = input.readFloat();
              ensureMzIsMutable();
              mz_.addFloat(v);
              break;
            } // case 77
            case 82: {
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              int alloc = length > 4096
                  ? 4096
                  : length;
              ensureIntensityCapacity(
                  alloc / 4);

              while (input.getBytesUntilLimit() > 0) {
                intensity_.addFloat(
                    input.readFloat());
              }
              input.popLimit(limit);
              break;
            } // case 82
            // Unpacked intensity, tag (10 << 3) | 5.
            case 85: {
              float v = input.readFloat();
              ensureIntensityIsMutable();
              intensity_.addFloat(v);
              break;
            } // case 85
            // 93 is (11 << 3) | 5.
            case 93: {
              isolationWindowLowerMz_ = input.readFloat();
              bitField0_ |= 0x00000040;
              break;
            } // case 93
            // 101 is (12 << 3) | 5.
            case 101: {
              isolationWindowUpperMz_ = input.readFloat();
              bitField0_ |= 0x00000080;
              break;
            } // case 101
            // 136 is (17 << 3) | 0; as a varint it spans two bytes.
            case 136: {
              type_ = input.readInt32();
              bitField0_ |= 0x00000001;
              break;
            } // case 136
            default: {
              // Unrecognized tags are kept in the unknown-field set; a false result means an
              // end-group tag, which stops the loop.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // An IOException wrapped inside the protobuf exception is rethrown as itself.
        throw e.unwrapIOException();
      } finally {
        // This runs even when parsing fails, so the fields read so far stay in the builder for
        // PARSER to build a partial message from.
        onChanged();
      } // finally
      return this;
    }
    /**
     * buildPartial0 copies only the fields whose bits are set here, and each clear method unsets
     * its own bit.
     */
    private int bitField0_;

    private int type_ ;
    /**
     * <code>int32 type = 17;</code>
     * @param value The type to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setType(int value) {

      type_ = value;
      // The bit is set even when value is 0, and buildPartial0 then copies that 0, which equals
      // the default.
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    // The getters and clear methods are looked up by name by RealTimeProto's accessor table.
    public int getType() {
      return type_;
    }
    public TelemetryBuilder clearType() {
      // Unsetting the bit as well as zeroing the field means buildPartial0 skips it.
      bitField0_ = (bitField0_ & ~0x00000001);
      type_ = 0;
      onChanged();
      return this;
    }

    private int scanNum_ ;
    /**
     * <code>int32 scanNum = 6;</code>
     * @param value The scanNum to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setScanNum(int value) {

      scanNum_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    public int getScanNum() {
      return scanNum_;
    }
    public TelemetryBuilder clearScanNum() {
      bitField0_ = (bitField0_ & ~0x00000002);
      scanNum_ = 0;
      onChanged();
      return this;
    }

    private float precursorMz_ ;
    /**
     * <code>float precursorMz = 7;</code>
     * @param value The precursorMz to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setPrecursorMz(float value) {

      precursorMz_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    public float getPrecursorMz() {
      return precursorMz_;
    }
    public TelemetryBuilder clearPrecursorMz() {
      bitField0_ = (bitField0_ & ~0x00000004);
      precursorMz_ = 0F;
      onChanged();
      return this;
    }

    private int charge_ ;
    /**
     * <code>int32 charge = 8;</code>
     * @param value The charge to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setCharge(int value) {

      charge_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    public int getCharge() {
      return charge_;
    }
    public TelemetryBuilder clearCharge() {
      bitField0_ = (bitField0_ & ~0x00000008);
      charge_ = 0;
      onChanged();
      return this;
    }

    private Internal.FloatList mz_ = emptyFloatList();
    /**
     * Copies a shared or frozen list before any write. It also marks mz as set.
     */
    private void ensureMzIsMutable() {
      // A frozen list, whether it was handed to a built message, returned by getMzList or adopted
      // in mergeFrom, is copied rather than written to.
      if (!mz_.isModifiable()) {
        mz_ = makeMutableCopy(mz_);
      }
      bitField0_ |= 0x00000010;
    }
    // Like ensureMzIsMutable, but sizes a new copy for the expected number of packed values.
    private void ensureMzCapacity(int capacity) {
      if (!mz_.isModifiable()) {
        mz_ = makeMutableCopy(mz_, capacity);
      }
      bitField0_ |= 0x00000010;
    }
    public List<Float> getMzList() {
      // Freezing before returning means later builder edits copy the list instead of changing the
      // one handed out.
      mz_.makeImmutable();
      return mz_;
    }
    public int getMzCount() {
      return mz_.size();
    }
    public float getMz(int index) {
      return mz_.getFloat(index);
    }
    public TelemetryBuilder setMz(int index, float value) {
      // The index must already exist; setMz does not grow the list.
      ensureMzIsMutable();
      mz_.setFloat(index, value);
      onChanged();
      return this;
    }
    public TelemetryBuilder addMz(float value) {
      ensureMzIsMutable();
      mz_.addFloat(value);
      onChanged();
      return this;
    }
    public TelemetryBuilder clearMz() {
      // The shared empty list is installed, and the next add copies it through ensureMzIsMutable.
      mz_ = emptyFloatList();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }

    private Internal.FloatList intensity_ = emptyFloatList();
    private void ensureIntensityIsMutable() {
      // Follows the same copy-before-write rule as ensureMzIsMutable.
      if (!intensity_.isModifiable()) {
        intensity_ = makeMutableCopy(intensity_);
      }
      bitField0_ |= 0x00000020;
    }
    // Like ensureIntensityIsMutable, but sizes a new copy for the expected number of packed values.
    private void ensureIntensityCapacity(int capacity) {
      if (!intensity_.isModifiable()) {
        intensity_ = makeMutableCopy(intensity_, capacity);
      }
      bitField0_ |= 0x00000020;
    }
    public List<Float> getIntensityList() {
      // As in getMzList, the returned list is frozen, so later edits here make a copy.
      intensity_.makeImmutable();
      return intensity_;
    }
    public int getIntensityCount() {
      return intensity_.size();
    }
    public float getIntensity(int index) {
      return intensity_.getFloat(index);
    }
    public TelemetryBuilder setIntensity(int index, float value) {
      ensureIntensityIsMutable();
      intensity_.setFloat(index, value);
      onChanged();
      return this;
    }
    public TelemetryBuilder addIntensity(float value) {
      ensureIntensityIsMutable();
      intensity_.addFloat(value);
      onChanged();
      return this;
    }
    public TelemetryBuilder clearIntensity() {
      intensity_ = emptyFloatList();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }

    private float isolationWindowLowerMz_ ;
    /**
     * <code>float isolationWindowLowerMz = 11;</code>
     * @param value The isolationWindowLowerMz to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setIsolationWindowLowerMz(float value) {

      isolationWindowLowerMz_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    public float getIsolationWindowLowerMz() {
      return isolationWindowLowerMz_;
    }
    public TelemetryBuilder clearIsolationWindowLowerMz() {
      bitField0_ = (bitField0_ & ~0x00000040);
      isolationWindowLowerMz_ = 0F;
      onChanged();
      return this;
    }

    private float isolationWindowUpperMz_ ;
    /**
     * <code>float isolationWindowUpperMz = 12;</code>
     * @param value The isolationWindowUpperMz to set.
     * @return This builder for chaining.
     */
    public TelemetryBuilder setIsolationWindowUpperMz(float value) {

      isolationWindowUpperMz_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    public float getIsolationWindowUpperMz() {
      return isolationWindowUpperMz_;
    }
    public TelemetryBuilder clearIsolationWindowUpperMz() {
      bitField0_ = (bitField0_ & ~0x00000080);
      isolationWindowUpperMz_ = 0F;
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

  private static final Telemetry DEFAULT_INSTANCE;
  static {
    // The single default instance is created once, in static initialization; newBuilder,
    // getDefaultInstance and the identity check in mergeFrom all use it.
    DEFAULT_INSTANCE = new Telemetry();
  }

  public static Telemetry getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Telemetry>
      PARSER = new AbstractParser<Telemetry>() {
    @Override
    public Telemetry parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse starts from a fresh empty builder, so no state carries over between calls.
      TelemetryBuilder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partly parsed message is attached to the exception so that callers can see what was
        // read before the failure.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // This is converted so that callers only ever see InvalidProtocolBufferException, carrying
        // the partial message.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped in the same way, together with what was read.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check, which could not fail here in any case.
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
