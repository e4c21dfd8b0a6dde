/*
 * Holds one frame record and converts it to and from the protocol buffer wire format. The record
 * has an is_profile enum, a spectrum count, a repeated list of per-spectrum lengths, raw intensity
 * and mass bytes each paired with a data-type enum, and a byte-order enum. An immutable message
 * instance is read through getters, hashed, compared and written by writeTo, which depends on
 * getSerializedSize having run first. The nested Builder collects values through setters or by
 * parsing tagged input, records which fields were touched in a bit mask, and hands them to a new
 * message in buildPartial. The static PARSER, the parseFrom overloads and newBuilder all start
 * from one shared default instance.
 */
package com.norterix.batmass.io.ms.api;

/**
 * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameData}
 */
public final class MsFrameData extends
    com.google.protobuf.GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.MsFrameData)
    MsFrameDataOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MsFrameData.newBuilder() to construct.
  private MsFrameData(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    // Only the fields whose bits are set in the builder are copied afterwards by buildPartial0.
    // Every other field keeps its initializer, so a builder with nothing set yields a message with
    // the same content as the default instance.
    super(builder);
  }
  /**
   * Used for the default instance and by newInstance. The assignments repeat the field
   * initializers; countSpectra_ is left to its own initializer of 0.
   */
  private MsFrameData() {
    isProfile_ = 0;
    spectraLengths_ = emptyIntList();
    intensities_ = com.google.protobuf.ByteString.EMPTY;
    intensitiesDataType_ = 0;
    masses_ = com.google.protobuf.ByteString.EMPTY;
    massesDataType_ = 0;
    byteOrder_ = 0;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a blank message with every field at its default. The parameter exists only to pick
    // this overload and is never read.
    return new MsFrameData();
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is prepared on first use with both the message and builder classes, and
    // then serves reflective get and set by field descriptor.
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MsFrameData.class, MsFrameData.Builder.class);
  }

  public static final int IS_PROFILE_FIELD_NUMBER = 1;
  /**
   * Holds the raw enum number rather than a TriState. A number that has no constant still survives
   * a parse, an equals check and a re-serialize unchanged.
   */
  private int isProfile_ = 0;
  /**
   * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
   * @return The enum numeric value on the wire for isProfile.
   */
  @Override public int getIsProfileValue() {
    return isProfile_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
   * @return The isProfile.
   */
  @Override public TriState getIsProfile() {
    // forNumber gives null for a number with no constant, for example a value written by a newer
    // schema. That case is mapped to UNRECOGNIZED, so callers never get null here.
    TriState result = TriState.forNumber(isProfile_);
    return result == null ? TriState.UNRECOGNIZED : result;
  }

  public static final int COUNT_SPECTRA_FIELD_NUMBER = 2;
  /**
   * Plain int32 with no range check. Nothing in this class compares it with
   * getSpectraLengthsCount().
   */
  private int countSpectra_ = 0;
  /**
   * <code>int32 count_spectra = 2;</code>
   * @return The countSpectra.
   */
  @Override
  public int getCountSpectra() {
    return countSpectra_;
  }

  public static final int SPECTRA_LENGTHS_FIELD_NUMBER = 3;
  /**
   * In a built message this is either the shared empty list or a list that buildPartial0 made
   * immutable. That is why getSpectraLengthsList can return it directly without copying.
   */
  private com.google.protobuf.Internal.IntList spectraLengths_ = emptyIntList();
  /**
   * <code>repeated int32 spectra_lengths = 3;</code>
   * @return A list containing the spectraLengths.
   */
  @Override
  public java.util.List<Integer>
      getSpectraLengthsList() {
    return spectraLengths_;
  }
  /**
   * <code>repeated int32 spectra_lengths = 3;</code>
   * @return The count of spectraLengths.
   */
  @Override
  public int getSpectraLengthsCount() {
    return spectraLengths_.size();
  }
  /**
   * <code>repeated int32 spectra_lengths = 3;</code>
   * @param index The index of the element to return.
   * @return The spectraLengths at the given index.
   */
  @Override
  public int getSpectraLengths(int index) {
    // An index outside 0 to size minus 1 throws from the list.
    return spectraLengths_.getInt(index);
  }
  /**
   * Byte length of the packed spectra_lengths payload, excluding tag and length prefix. It stays
   * -1 until getSerializedSize runs, and writeTo then writes it as the length prefix.
   */
  private int spectraLengthsMemoizedSerializedSize = -1;

  public static final int INTENSITIES_FIELD_NUMBER = 4;
  /**
   * Stored, compared and written as opaque bytes. Nothing in this class decodes them using
   * intensitiesDataType_ or byteOrder_.
   */
  private com.google.protobuf.ByteString intensities_ = com.google.protobuf.ByteString.EMPTY;
  /**
   * <code>bytes intensities = 4;</code>
   * @return The intensities.
   */
  @Override
  public com.google.protobuf.ByteString getIntensities() {
    return intensities_;
  }

  public static final int INTENSITIES_DATA_TYPE_FIELD_NUMBER = 5;
  private int intensitiesDataType_ = 0;
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
   * @return The enum numeric value on the wire for intensitiesDataType.
   */
  @Override public int getIntensitiesDataTypeValue() {
    return intensitiesDataType_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
   * @return The intensitiesDataType.
   */
  @Override public DataType getIntensitiesDataType() {
    // Same fallback as getIsProfile: an unknown number reads as DataType.UNRECOGNIZED, while
    // getIntensitiesDataTypeValue still returns the raw number.
    DataType result = DataType.forNumber(intensitiesDataType_);
    return result == null ? DataType.UNRECOGNIZED : result;
  }

  public static final int MASSES_FIELD_NUMBER = 6;
  private com.google.protobuf.ByteString masses_ = com.google.protobuf.ByteString.EMPTY;
  /**
   * <code>bytes masses = 6;</code>
   * @return The masses.
   */
  @Override
  public com.google.protobuf.ByteString getMasses() {
    return masses_;
  }

  public static final int MASSES_DATA_TYPE_FIELD_NUMBER = 7;
  /**
   * Raw DataType number for masses_. writeTo treats DataType.DOUBLE's number as its default and
   * omits it.
   */
  private int massesDataType_ = 0;
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
   * @return The enum numeric value on the wire for massesDataType.
   */
  @Override public int getMassesDataTypeValue() {
    return massesDataType_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
   * @return The massesDataType.
   */
  @Override public DataType getMassesDataType() {
    DataType result = DataType.forNumber(massesDataType_);
    return result == null ? DataType.UNRECOGNIZED : result;
  }

  public static final int BYTE_ORDER_FIELD_NUMBER = 8;
  /**
   * Raw ByteOrder number. writeTo omits it when it equals ByteOrder.LE's number.
   */
  private int byteOrder_ = 0;
  /**
   * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
   * @return The enum numeric value on the wire for byteOrder.
   */
  @Override public int getByteOrderValue() {
    return byteOrder_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
   * @return The byteOrder.
   */
  @Override public ByteOrder getByteOrder() {
    ByteOrder result = ByteOrder.forNumber(byteOrder_);
    return result == null ? ByteOrder.UNRECOGNIZED : result;
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is checked here, so the first call stores 1 and returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Must run before any bytes are written. It fills spectraLengthsMemoizedSerializedSize, which
    // is written below as the packed length prefix; without it that prefix could still be -1.
    getSerializedSize();
    // Each singular field is written only when it differs from the value its check treats as the
    // default. A default value therefore costs no bytes, and a reader falls back to the default.
    if (isProfile_ != TriState.UNKNOWN.getNumber()) {
      output.writeEnum(1, isProfile_);
    }
    if (countSpectra_ != 0) {
      output.writeInt32(2, countSpectra_);
    }
    if (getSpectraLengthsList().size() > 0) {
      // 26 is field 3 shifted left by 3, OR wire type 2 (length-delimited). The values follow as
      // one packed run: the tag once, then the byte length, then each varint with no tag of its
      // own.
      output.writeUInt32NoTag(26);
      output.writeUInt32NoTag(spectraLengthsMemoizedSerializedSize);
    }
    // For an empty list this loop writes nothing, which matches the skipped header above.
    for (int i = 0; i < spectraLengths_.size(); i++) {
      output.writeInt32NoTag(spectraLengths_.getInt(i));
    }
    if (!intensities_.isEmpty()) {
      output.writeBytes(4, intensities_);
    }
    // The default for both data-type fields is taken as DataType.DOUBLE's number, so only other
    // values reach the output.
    if (intensitiesDataType_ != DataType.DOUBLE.getNumber()) {
      output.writeEnum(5, intensitiesDataType_);
    }
    if (!masses_.isEmpty()) {
      output.writeBytes(6, masses_);
    }
    if (massesDataType_ != DataType.DOUBLE.getNumber()) {
      output.writeEnum(7, massesDataType_);
    }
    if (byteOrder_ != ByteOrder.LE.getNumber()) {
      output.writeEnum(8, byteOrder_);
    }
    // Fields read during parsing that match no case in the builder are written last, so they
    // survive a read-then-write round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. Because the message cannot change after building,
    // the cached value stays valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (isProfile_ != TriState.UNKNOWN.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(1, isProfile_);
    }
    if (countSpectra_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(2, countSpectra_);
    }
    {
      // Example: spectra lengths [100, 200]. 100 fits in one varint byte and 200 needs two, so
      // dataSize is 3. The block below then adds 1 tag byte and 1 length byte, for 5 bytes in
      // total. A negative int32 takes 10 bytes as a varint.
      int dataSize = 0;
      for (int i = 0; i < spectraLengths_.size(); i++) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeInt32SizeNoTag(spectraLengths_.getInt(i));
      }
      size += dataSize;
      // An empty list contributes nothing, matching writeTo, which writes neither tag nor length
      // for it.
      if (!getSpectraLengthsList().isEmpty()) {
        size += 1;
        size += com.google.protobuf.CodedOutputStream
          .computeInt32SizeNoTag(dataSize);
      }
      // Recorded even when the list is empty, so writeTo always sees a value from this computation
      // rather than -1.
      spectraLengthsMemoizedSerializedSize = dataSize;
    }
    if (!intensities_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(4, intensities_);
    }
    if (intensitiesDataType_ != DataType.DOUBLE.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(5, intensitiesDataType_);
    }
    if (!masses_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(6, masses_);
    }
    if (massesDataType_ != DataType.DOUBLE.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(7, massesDataType_);
    }
    if (byteOrder_ != ByteOrder.LE.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(8, byteOrder_);
    }
    // Unknown fields count toward the size because writeTo emits them too.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // A different type is passed to the superclass comparison rather than returning false right
    // away.
    if (!(obj instanceof MsFrameData)) {
      return super.equals(obj);
    }
    MsFrameData other = (MsFrameData) obj;

    // Enum fields compare by raw number, so two UNRECOGNIZED values with different numbers are not
    // equal.
    if (isProfile_ != other.isProfile_) return false;
    if (getCountSpectra()
        != other.getCountSpectra()) return false;
    // List equality is element by element in order, so the same lengths in a different order are
    // unequal.
    if (!getSpectraLengthsList()
        .equals(other.getSpectraLengthsList())) return false;
    if (!getIntensities()
        .equals(other.getIntensities())) return false;
    if (intensitiesDataType_ != other.intensitiesDataType_) return false;
    if (!getMasses()
        .equals(other.getMasses())) return false;
    if (massesDataType_ != other.massesDataType_) return false;
    if (byteOrder_ != other.byteOrder_) return false;
    // Unknown fields take part, so two messages with identical known fields but different unknown
    // data are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed. A hash that happens to come out as 0 is therefore recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each field mixes in its field number times 37 and then its value times 53, seeded with the
    // descriptor's hash. Fields that are equal under equals thus give equal hashes.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + IS_PROFILE_FIELD_NUMBER;
    hash = (53 * hash) + isProfile_;
    hash = (37 * hash) + COUNT_SPECTRA_FIELD_NUMBER;
    hash = (53 * hash) + getCountSpectra();
    // The repeated field is mixed in only when non-empty, while every singular field is always
    // included even at its default.
    if (getSpectraLengthsCount() > 0) {
      hash = (37 * hash) + SPECTRA_LENGTHS_FIELD_NUMBER;
      hash = (53 * hash) + getSpectraLengthsList().hashCode();
    }
    hash = (37 * hash) + INTENSITIES_FIELD_NUMBER;
    hash = (53 * hash) + getIntensities().hashCode();
    hash = (37 * hash) + INTENSITIES_DATA_TYPE_FIELD_NUMBER;
    hash = (53 * hash) + intensitiesDataType_;
    hash = (37 * hash) + MASSES_FIELD_NUMBER;
    hash = (53 * hash) + getMasses().hashCode();
    hash = (37 * hash) + MASSES_DATA_TYPE_FIELD_NUMBER;
    hash = (53 * hash) + massesDataType_;
    hash = (37 * hash) + BYTE_ORDER_FIELD_NUMBER;
    hash = (53 * hash) + byteOrder_;
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MsFrameData parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Every overload hands off to PARSER. Malformed input throws InvalidProtocolBufferException,
    // which carries whatever was read before the error.
    return PARSER.parseFrom(data);
  }
  public static MsFrameData parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameData parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameData parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameData parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameData parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameData parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream variants go through parseWithIOException, so a failure of the stream itself
    // surfaces as a plain IOException rather than a protocol error.
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MsFrameData parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MsFrameData parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first and then exactly that many bytes. This lets several
    // messages be read one after another from a single stream.
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static MsFrameData parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MsFrameData parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MsFrameData parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // For the default instance toBuilder returns an empty Builder, so this is a builder with every
    // field at its default and no bits set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(MsFrameData prototype) {
    // Merging follows mergeFrom(MsFrameData): only the prototype's non-default fields are copied,
    // and its spectra lengths are appended.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance needs no merge, since an empty builder already matches it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent passed here is handed to the superclass, and onChanged calls in this builder go
    // through it.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameData}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.MsFrameData)
      MsFrameDataOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MsFrameData.class, MsFrameData.Builder.class);
    }

    // Construct using com.norterix.batmass.io.ms.api.MsFrameData.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      // Restores every field to its initial value and clears all presence bits, so a build right
      // after this gives a message equal in content to the default instance.
      super.clear();
      bitField0_ = 0;
      isProfile_ = 0;
      countSpectra_ = 0;
      spectraLengths_ = emptyIntList();
      intensities_ = com.google.protobuf.ByteString.EMPTY;
      intensitiesDataType_ = 0;
      masses_ = com.google.protobuf.ByteString.EMPTY;
      massesDataType_ = 0;
      byteOrder_ = 0;
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
    }

    @Override
    public MsFrameData getDefaultInstanceForType() {
      return MsFrameData.getDefaultInstance();
    }

    @Override
    public MsFrameData build() {
      MsFrameData result = buildPartial();
      // The result is a new message whose isInitialized returns true on its first call, so build
      // returns the same message buildPartial produced.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public MsFrameData buildPartial() {
      MsFrameData result = new MsFrameData(this);
      // With no bits set there is nothing to copy, and the message keeps its initializer values.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(MsFrameData result) {
      // Each bit marks one field in declaration order: 0x01 is_profile, 0x02 count_spectra, 0x04
      // spectra_lengths, 0x08 intensities, 0x10 intensities_data_type, 0x20 masses, 0x40
      // masses_data_type, 0x80 byte_order.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.isProfile_ = isProfile_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.countSpectra_ = countSpectra_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        // The list is frozen and then shared with the message instead of copied. Any later change
        // through this builder goes through ensureSpectraLengthsIsMutable, which copies first, so
        // the built message never sees later edits.
        spectraLengths_.makeImmutable();
        result.spectraLengths_ = spectraLengths_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.intensities_ = intensities_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.intensitiesDataType_ = intensitiesDataType_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.masses_ = masses_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.massesDataType_ = massesDataType_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.byteOrder_ = byteOrder_;
      }
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      if (other instanceof MsFrameData) {
        // A MsFrameData takes the typed path below. Any other message type goes through the
        // superclass's descriptor-based merge.
        return mergeFrom((MsFrameData)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(MsFrameData other) {
      // Merging the default instance changes nothing, so it returns early and does not call
      // onChanged.
      if (other == MsFrameData.getDefaultInstance()) return this;
      // Singular fields from other overwrite this builder only when other holds a non-default
      // value. A zero or default in other cannot clear a value already set here.
      if (other.isProfile_ != 0) {
        setIsProfileValue(other.getIsProfileValue());
      }
      if (other.getCountSpectra() != 0) {
        setCountSpectra(other.getCountSpectra());
      }
      // Repeated values are appended, not replaced. When this builder's list is empty, other's
      // list is frozen and shared, and the first later edit copies it.
      if (!other.spectraLengths_.isEmpty()) {
        if (spectraLengths_.isEmpty()) {
          spectraLengths_ = other.spectraLengths_;
          spectraLengths_.makeImmutable();
          bitField0_ |= 0x00000004;
        } else {
          ensureSpectraLengthsIsMutable();
          spectraLengths_.addAll(other.spectraLengths_);
        }
        onChanged();
      }
      // Compares by reference with ByteString.EMPTY. Any other ByteString, including an empty one
      // from another source, is copied over.
      if (other.getIntensities() != com.google.protobuf.ByteString.EMPTY) {
        setIntensities(other.getIntensities());
      }
      if (other.intensitiesDataType_ != 0) {
        setIntensitiesDataTypeValue(other.getIntensitiesDataTypeValue());
      }
      if (other.getMasses() != com.google.protobuf.ByteString.EMPTY) {
        setMasses(other.getMasses());
      }
      if (other.massesDataType_ != 0) {
        setMassesDataTypeValue(other.getMassesDataTypeValue());
      }
      if (other.byteOrder_ != 0) {
        setByteOrderValue(other.getByteOrderValue());
      }
      // Unknown fields are merged rather than replaced, so both sides' unknown data is kept.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No field of this message is required, so a builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // The registry must not be null, even though no extension fields are read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input, which ends the loop through case 0.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Each tag is the field number shifted left by 3, OR the wire type. For example 8 is
            // field 1 as a varint. A later occurrence of a singular field overwrites an earlier
            // one.
            case 8: {
              // Enum numbers are stored as read, even ones with no constant, so getIsProfile may
              // later return UNRECOGNIZED.
              isProfile_ = input.readEnum();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 16: {
              countSpectra_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            // 24 is field 3 as a single unpacked varint, and 26 below is the same field packed.
            // Both encodings are accepted and append to the same list.
            case 24: {
              int v = input.readInt32();
              ensureSpectraLengthsIsMutable();
              spectraLengths_.addInt(v);
              break;
            } // case 24
            case 26: {
              // The byte length of the packed run is read first. pushLimit stops reads at that
              // boundary, and popLimit restores the outer limit. For example a length of 3 holding
              // 100 and 200 appends two values.
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              ensureSpectraLengthsIsMutable();
              while (input.getBytesUntilLimit() > 0) {
                spectraLengths_.addInt(input.readInt32());
              }
              input.popLimit(limit);
              break;
            } // case 26
            // 34 is field 4, length-delimited. A repeated occurrence replaces the bytes rather
            // than appending them.
            case 34: {
              intensities_ = input.readBytes();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            case 40: {
              intensitiesDataType_ = input.readEnum();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 50: {
              masses_ = input.readBytes();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            case 56: {
              massesDataType_ = input.readEnum();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            case 64: {
              byteOrder_ = input.readEnum();
              bitField0_ |= 0x00000080;
              break;
            } // case 64
            default: {
              // Unrecognised tags are kept as unknown fields. A false return means an end-group
              // tag was seen, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // If the protocol error wraps an I/O failure, the original IOException is rethrown
        // instead.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure alike, so fields parsed before an error still mark the
        // builder as changed. PARSER then builds a partial message from them.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Presence bits, one per field as listed in buildPartial0. Only flagged fields are copied into
     * a built message.
     */
    private int bitField0_;

    private int isProfile_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return The enum numeric value on the wire for isProfile.
     */
    @Override public int getIsProfileValue() {
      return isProfile_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @param value The enum numeric value on the wire for isProfile to set.
     * @return This builder for chaining.
     */
    public Builder setIsProfileValue(int value) {
      // Any int is accepted, including numbers with no TriState constant. getIsProfile then
      // returns UNRECOGNIZED for them.
      isProfile_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return The isProfile.
     */
    @Override
    public TriState getIsProfile() {
      TriState result = TriState.forNumber(isProfile_);
      return result == null ? TriState.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @param value The isProfile to set.
     * @return This builder for chaining.
     */
    public Builder setIsProfile(TriState value) {
      // A null enum is rejected here rather than stored as a number.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      isProfile_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsProfile() {
      // Clearing the bit means buildPartial0 will not copy this field, so the built message keeps
      // its initial 0.
      bitField0_ = (bitField0_ & ~0x00000001);
      isProfile_ = 0;
      onChanged();
      return this;
    }

    private int countSpectra_ ;
    /**
     * <code>int32 count_spectra = 2;</code>
     * @return The countSpectra.
     */
    @Override
    public int getCountSpectra() {
      return countSpectra_;
    }
    /**
     * <code>int32 count_spectra = 2;</code>
     * @param value The countSpectra to set.
     * @return This builder for chaining.
     */
    public Builder setCountSpectra(int value) {

      // No range check. Negative counts are stored and serialized as 10-byte varints.
      countSpectra_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>int32 count_spectra = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearCountSpectra() {
      bitField0_ = (bitField0_ & ~0x00000002);
      countSpectra_ = 0;
      onChanged();
      return this;
    }

    private com.google.protobuf.Internal.IntList spectraLengths_ = emptyIntList();
    private void ensureSpectraLengthsIsMutable() {
      // The list is copied only when it is not modifiable, for example the shared empty list or
      // one frozen by getSpectraLengthsList, buildPartial0 or mergeFrom. Every setter and adder
      // calls this before writing.
      if (!spectraLengths_.isModifiable()) {
        spectraLengths_ = makeMutableCopy(spectraLengths_);
      }
      bitField0_ |= 0x00000004;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @return A list containing the spectraLengths.
     */
    @Override
    public java.util.List<Integer>
        getSpectraLengthsList() {
      // Freezing the list lets it be handed out without a copy. The next mutation through this
      // builder copies it first, so the returned list never changes afterwards.
      spectraLengths_.makeImmutable();
      return spectraLengths_;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @return The count of spectraLengths.
     */
    @Override
    public int getSpectraLengthsCount() {
      return spectraLengths_.size();
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param index The index of the element to return.
     * @return The spectraLengths at the given index.
     */
    @Override
    public int getSpectraLengths(int index) {
      return spectraLengths_.getInt(index);
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param index The index to set the value at.
     * @param value The spectraLengths to set.
     * @return This builder for chaining.
     */
    public Builder setSpectraLengths(
        int index, int value) {

      ensureSpectraLengthsIsMutable();
      // An index outside 0 to size minus 1 throws from the list. This method does not grow the
      // list.
      spectraLengths_.setInt(index, value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param value The spectraLengths to add.
     * @return This builder for chaining.
     */
    public Builder addSpectraLengths(int value) {

      ensureSpectraLengthsIsMutable();
      spectraLengths_.addInt(value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param values The spectraLengths to add.
     * @return This builder for chaining.
     */
    public Builder addAllSpectraLengths(
        Iterable<? extends Integer> values) {
      ensureSpectraLengthsIsMutable();
      // Elements are appended in iteration order after any existing values.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, spectraLengths_);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSpectraLengths() {
      // The list is replaced instead of emptied in place, because the current one may be shared
      // with a built message or another builder.
      spectraLengths_ = emptyIntList();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }

    private com.google.protobuf.ByteString intensities_ = com.google.protobuf.ByteString.EMPTY;
    /**
     * <code>bytes intensities = 4;</code>
     * @return The intensities.
     */
    @Override
    public com.google.protobuf.ByteString getIntensities() {
      return intensities_;
    }
    /**
     * <code>bytes intensities = 4;</code>
     * @param value The intensities to set.
     * @return This builder for chaining.
     */
    public Builder setIntensities(com.google.protobuf.ByteString value) {
      // null is rejected. The given ByteString is stored by reference, and ByteString values
      // cannot change afterwards.
      if (value == null) { throw new NullPointerException(); }
        intensities_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
      return this;
    }
    /**
     * <code>bytes intensities = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearIntensities() {
      bitField0_ = (bitField0_ & ~0x00000008);
      // Resets to the default instance's intensities, which its constructor set to
      // ByteString.EMPTY.
      intensities_ = getDefaultInstance().getIntensities();
      onChanged();
        return this;
    }

    private int intensitiesDataType_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return The enum numeric value on the wire for intensitiesDataType.
     */
    @Override public int getIntensitiesDataTypeValue() {
      return intensitiesDataType_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @param value The enum numeric value on the wire for intensitiesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setIntensitiesDataTypeValue(int value) {
      // Takes any int without checking it against DataType. writeTo omits it only when it equals
      // DataType.DOUBLE's number.
      intensitiesDataType_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return The intensitiesDataType.
     */
    @Override
    public DataType getIntensitiesDataType() {
      DataType result = DataType.forNumber(intensitiesDataType_);
      return result == null ? DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @param value The intensitiesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setIntensitiesDataType(DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // The enum's own number is stored, so getIntensitiesDataTypeValue returns value.getNumber()
      // afterwards.
      bitField0_ |= 0x00000010;
      intensitiesDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearIntensitiesDataType() {
      bitField0_ = (bitField0_ & ~0x00000010);
      intensitiesDataType_ = 0;
      onChanged();
      return this;
    }

    private com.google.protobuf.ByteString masses_ = com.google.protobuf.ByteString.EMPTY;
    /**
     * <code>bytes masses = 6;</code>
     * @return The masses.
     */
    @Override
    public com.google.protobuf.ByteString getMasses() {
      return masses_;
    }
    /**
     * <code>bytes masses = 6;</code>
     * @param value The masses to set.
     * @return This builder for chaining.
     */
    public Builder setMasses(com.google.protobuf.ByteString value) {
      // Same rules as setIntensities: null throws, and the ByteString is kept by reference.
      if (value == null) { throw new NullPointerException(); }
        masses_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
      return this;
    }
    /**
     * <code>bytes masses = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearMasses() {
      bitField0_ = (bitField0_ & ~0x00000020);
      // Restores ByteString.EMPTY by way of the default instance, so writeTo skips this field.
      masses_ = getDefaultInstance().getMasses();
      onChanged();
        return this;
    }

    private int massesDataType_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return The enum numeric value on the wire for massesDataType.
     */
    @Override public int getMassesDataTypeValue() {
      return massesDataType_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @param value The enum numeric value on the wire for massesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setMassesDataTypeValue(int value) {
      // Any int is accepted. An unknown number reads back as DataType.UNRECOGNIZED from
      // getMassesDataType.
      massesDataType_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return The massesDataType.
     */
    @Override
    public DataType getMassesDataType() {
      DataType result = DataType.forNumber(massesDataType_);
      return result == null ? DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @param value The massesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setMassesDataType(DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000040;
      massesDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearMassesDataType() {
      bitField0_ = (bitField0_ & ~0x00000040);
      // Resets to 0 and clears the bit, so the built message keeps its initializer value of 0.
      massesDataType_ = 0;
      onChanged();
      return this;
    }

    private int byteOrder_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return The enum numeric value on the wire for byteOrder.
     */
    @Override public int getByteOrderValue() {
      return byteOrder_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @param value The enum numeric value on the wire for byteOrder to set.
     * @return This builder for chaining.
     */
    public Builder setByteOrderValue(int value) {
      // Any int is accepted. writeTo omits it only when it equals ByteOrder.LE's number.
      byteOrder_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return The byteOrder.
     */
    @Override
    public ByteOrder getByteOrder() {
      ByteOrder result = ByteOrder.forNumber(byteOrder_);
      return result == null ? ByteOrder.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @param value The byteOrder to set.
     * @return This builder for chaining.
     */
    public Builder setByteOrder(ByteOrder value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // The bit is set before the value is stored. Both happen before onChanged, so listeners see
      // a consistent state.
      bitField0_ |= 0x00000080;
      byteOrder_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearByteOrder() {
      bitField0_ = (bitField0_ & ~0x00000080);
      // Resets to 0 and drops the bit, so buildPartial0 leaves the message's initial value in
      // place.
      byteOrder_ = 0;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Replaces the whole unknown-field set, while mergeUnknownFields below combines it with what
      // is already held.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.MsFrameData)
  }

  // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.MsFrameData)
  private static final MsFrameData DEFAULT_INSTANCE;
  static {
    // Built once when the class loads, with every field at its default. newBuilder, toBuilder and
    // mergeFrom all compare against this one instance by reference.
    DEFAULT_INSTANCE = new MsFrameData();
  }

  public static MsFrameData getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<MsFrameData>
      PARSER = new com.google.protobuf.AbstractParser<MsFrameData>() {
    @Override
    public MsFrameData parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Each parse starts from a fresh empty builder, so no state is shared between calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The message is attached with whatever fields were read before the failure, so callers
        // can inspect the partial result.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // A missing-field error is turned into a protocol error carrying the partial message,
        // giving callers a single exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Any other I/O failure is wrapped the same way, so this method only throws
        // InvalidProtocolBufferException.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the isInitialized check. That check passes for this message anyway,
      // since no field of it is required.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<MsFrameData> parser() {
    // The same PARSER instance is returned here and by getParserForType.
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<MsFrameData> getParserForType() {
    return PARSER;
  }

  @Override
  public MsFrameData getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
