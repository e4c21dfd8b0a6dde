/*
 * Holds one frame of numeric data as a Protocol Buffers message: a tri-state enum, an int32 count,
 * a repeated int32 list of lengths, two opaque byte arrays that each carry a data-type enum, and a
 * byte-order enum. Instances come either from PARSER, which drives the private stream constructor,
 * or from Builder, whose buildPartial hands its fields to a new message. Builder.mergeFrom
 * overlays only the non-default fields of another message. Serialized sizes, the hash code and the
 * initialized flag are cached on the message. writeTo relies on getSerializedSize having cached
 * the packed byte length of the list first. The list is shared between builder and message under
 * copy-on-write, tracked by bit 0 of a bit field.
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
import com.google.protobuf.UnknownFieldSet;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameData}
 */
public final class MsFrameData extends GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.MsFrameData)
    MsFrameDataOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MsFrameData.newBuilder() to construct.
  private MsFrameData(GeneratedMessageV3.Builder<?> builder) {
    // Only the base-class state is taken from the builder here; buildPartial assigns every field
    // of this class right after this constructor returns.
    super(builder);
  }
  /**
   * Sets every field to its wire default, which also makes this the shape of DEFAULT_INSTANCE.
   * countSpectra_ is left at the Java default of 0. spectraLengths_ starts as the shared empty
   * immutable list, so any code that adds to it must first swap in a fresh list.
   */
  private MsFrameData() {
    isProfile_ = 0;
    spectraLengths_ = emptyIntList();
    intensities_ = ByteString.EMPTY;
    intensitiesDataType_ = 0;
    masses_ = ByteString.EMPTY;
    massesDataType_ = 0;
    byteOrder_ = 0;
  }

  /**
   * Lets the protobuf runtime create a blank instance reflectively. The parameter only selects
   * this overload and is never read.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MsFrameData();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads fields until end of input or an end-group tag. A field that occurs several times keeps
   * its last value, except spectra_lengths, where every occurrence appends. Any I/O or format
   * error is rethrown as InvalidProtocolBufferException, and the half-filled message is attached
   * to it.
   */
  private MsFrameData(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Rejects a null registry up front, even though only the unknown-field path passes it on.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records that spectraLengths_ has been replaced with a fresh mutable list. The default
    // empty list is shared and must not be appended to.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is (field number << 3) | wire type. For example, 26 = 3 << 3 | 2 is field 3 in
        // length-delimited form. readTag returns 0 at the end of input.
        int tag = input.readTag();
        switch (tag) {
          // Tag 0 means the input is exhausted, so the loop ends normally.
          case 0:
            done = true;
            break;
          // Field 1 as a varint. The raw number is stored even when TriState has no constant for
          // it, so unknown values survive a round trip.
          case 8: {
            int rawValue = input.readEnum();

            isProfile_ = rawValue;
            break;
          }
          // Field 2 as a plain varint. Negative values are accepted as-is.
          case 16: {

            countSpectra_ = input.readInt32();
            break;
          }
          // Field 3 sent unpacked: each element arrives under its own tag 24 and is appended to
          // the list.
          case 24: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              spectraLengths_ = newIntList();
              mutable_bitField0_ |= 0x00000001;
            }
            spectraLengths_.addInt(input.readInt32());
            break;
          }
          // Field 3 sent packed: one length prefix followed by back-to-back varints. Both this
          // form and tag 24 may occur in the same input, and all their elements go into the same
          // list.
          case 26: {
            int length = input.readRawVarint32();
            // Confines reading to the declared length so the inner loop stops at the end of the
            // packed block. The previous limit is kept so it can be restored.
            int limit = input.pushLimit(length);
            // A fresh list is allocated only when the block actually has bytes. An empty packed
            // block leaves the shared empty list in place.
            if (!((mutable_bitField0_ & 0x00000001) != 0) && input.getBytesUntilLimit() > 0) {
              spectraLengths_ = newIntList();
              mutable_bitField0_ |= 0x00000001;
            }
            while (input.getBytesUntilLimit() > 0) {
              spectraLengths_.addInt(input.readInt32());
            }
            // Restores the outer limit; without this, the fields after the packed block could not
            // be read.
            input.popLimit(limit);
            break;
          }
          // Field 4 in length-delimited form. A later occurrence replaces an earlier one instead
          // of concatenating.
          case 34: {

            intensities_ = input.readBytes();
            break;
          }
          // Field 5 as a varint. The raw enum number is kept unvalidated, as with field 1.
          case 40: {
            int rawValue = input.readEnum();

            intensitiesDataType_ = rawValue;
            break;
          }
          // Field 6 in length-delimited form. The last occurrence wins.
          case 50: {

            masses_ = input.readBytes();
            break;
          }
          // Field 7 as a varint, stored raw.
          case 56: {
            int rawValue = input.readEnum();

            massesDataType_ = rawValue;
            break;
          }
          // Field 8 as a varint, stored raw.
          case 64: {
            int rawValue = input.readEnum();

            byteOrder_ = rawValue;
            break;
          }
          // Tags of unlisted fields are kept in unknownFields so they are written back out by
          // writeTo. A false return, such as on an end-group tag, stops parsing.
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
      // Attaches the partially read message so callers such as Builder.mergeFrom can still merge
      // what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Plain I/O failures are wrapped so that every failure reaches the caller as
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even a partial message exposes a frozen list and
      // a built unknown-field set.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        spectraLengths_.makeImmutable();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Returns the schema descriptor held by the outer descriptor class; reflection-based APIs use
   * it.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
  }

  /**
   * Binds the reflective field accessors to this class and Builder. The binding is lazy and
   * happens on first use.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.norterix.batmass.io.ms.api.MsFrameData.class, com.norterix.batmass.io.ms.api.MsFrameData.Builder.class);
  }

  public static final int IS_PROFILE_FIELD_NUMBER = 1;
  /**
   * Raw wire number of the TriState, possibly one with no matching constant.
   */
  private int isProfile_;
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
  @Override public com.norterix.batmass.io.ms.api.TriState getIsProfile() {
    // valueOf yields null for numbers that have no constant, and this is mapped to UNRECOGNIZED so
    // the getter never returns null.
    @SuppressWarnings("deprecation")
    com.norterix.batmass.io.ms.api.TriState result = com.norterix.batmass.io.ms.api.TriState.valueOf(isProfile_);
    return result == null ? com.norterix.batmass.io.ms.api.TriState.UNRECOGNIZED : result;
  }

  public static final int COUNT_SPECTRA_FIELD_NUMBER = 2;
  /**
   * A stored count. Nothing in this class checks it against the number of entries in
   * spectraLengths_.
   */
  private int countSpectra_;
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
   * Immutable once the message is constructed: the parser freezes it in its finally block, and
   * buildPartial freezes it before handing it over.
   */
  private Internal.IntList spectraLengths_;
  /**
   * <code>repeated int32 spectra_lengths = 3;</code>
   * @return A list containing the spectraLengths.
   */
  @Override
  public java.util.List<Integer>
      getSpectraLengthsList() {
    // Returns the internal list itself; this is possible because it is already immutable.
    return spectraLengths_;
  }
  /**
   * <code>repeated int32 spectra_lengths = 3;</code>
   * @return The count of spectraLengths.
   */
  public int getSpectraLengthsCount() {
    return spectraLengths_.size();
  }
  /**
   * <code>repeated int32 spectra_lengths = 3;</code>
   * @param index The index of the element to return.
   * @return The spectraLengths at the given index.
   */
  public int getSpectraLengths(int index) {
    return spectraLengths_.getInt(index);
  }
  /**
   * Byte length of the packed list body, without tag or length prefix. Stays -1 until
   * getSerializedSize runs, and writeTo reads it as the length prefix.
   */
  private int spectraLengthsMemoizedSerializedSize = -1;

  public static final int INTENSITIES_FIELD_NUMBER = 4;
  /**
   * Opaque byte payload. How the bytes are read as numbers is given by intensitiesDataType_ and
   * byteOrder_.
   */
  private ByteString intensities_;
  /**
   * <pre>
   * Packed intensities
   * </pre>
   *
   * <code>bytes intensities = 4;</code>
   * @return The intensities.
   */
  @Override
  public ByteString getIntensities() {
    return intensities_;
  }

  public static final int INTENSITIES_DATA_TYPE_FIELD_NUMBER = 5;
  /**
   * Raw DataType number for intensities_. It is written to the wire only when it differs from
   * DOUBLE's number.
   */
  private int intensitiesDataType_;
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
  @Override public com.norterix.batmass.io.ms.api.DataType getIntensitiesDataType() {
    @SuppressWarnings("deprecation")
    com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.valueOf(intensitiesDataType_);
    return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
  }

  public static final int MASSES_FIELD_NUMBER = 6;
  /**
   * Opaque byte payload whose element type and byte order come from massesDataType_ and
   * byteOrder_.
   */
  private ByteString masses_;
  /**
   * <pre>
   * Packed masses
   * </pre>
   *
   * <code>bytes masses = 6;</code>
   * @return The masses.
   */
  @Override
  public ByteString getMasses() {
    return masses_;
  }

  public static final int MASSES_DATA_TYPE_FIELD_NUMBER = 7;
  /**
   * Raw DataType number for masses_. It is skipped on the wire when equal to DOUBLE's number.
   */
  private int massesDataType_;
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
  @Override public com.norterix.batmass.io.ms.api.DataType getMassesDataType() {
    @SuppressWarnings("deprecation")
    com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.valueOf(massesDataType_);
    return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
  }

  public static final int BYTE_ORDER_FIELD_NUMBER = 8;
  /**
   * Raw ByteOrder number shared by both byte payloads. It is skipped on the wire when equal to
   * LE's number.
   */
  private int byteOrder_;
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
  @Override public com.norterix.batmass.io.ms.api.ByteOrder getByteOrder() {
    @SuppressWarnings("deprecation")
    com.norterix.batmass.io.ms.api.ByteOrder result = com.norterix.batmass.io.ms.api.ByteOrder.valueOf(byteOrder_);
    return result == null ? com.norterix.batmass.io.ms.api.ByteOrder.UNRECOGNIZED : result;
  }

  /**
   * -1 means not yet computed, 1 means true and 0 means false. The message has no required fields,
   * so the check always settles on true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // There is nothing to validate, so the first call simply caches true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Called only for its side effect: it fills spectraLengthsMemoizedSerializedSize, which the
    // packed header below writes as the length. Skipping it on a fresh message would write the -1
    // placeholder.
    getSerializedSize();
    // Fields equal to their wire default are omitted. For this field the reference is
    // TriState.UNKNOWN's number, so that value is not sent and reads back as 0 on the other side.
    if (isProfile_ != com.norterix.batmass.io.ms.api.TriState.UNKNOWN.getNumber()) {
      output.writeEnum(1, isProfile_);
    }
    if (countSpectra_ != 0) {
      output.writeInt32(2, countSpectra_);
    }
    // Packed header: tag 26 (field 3, length-delimited) followed by the cached byte length. For an
    // empty list it is left out entirely.
    if (getSpectraLengthsList().size() > 0) {
      output.writeUInt32NoTag(26);
      output.writeUInt32NoTag(spectraLengthsMemoizedSerializedSize);
    }
    // Elements follow the header as bare varints. This loop does nothing when the list is empty,
    // which matches the skipped header.
    for (int i = 0; i < spectraLengths_.size(); i++) {
      output.writeInt32NoTag(spectraLengths_.getInt(i));
    }
    // An empty byte string is treated as the default and not written.
    if (!intensities_.isEmpty()) {
      output.writeBytes(4, intensities_);
    }
    // Only a type other than DOUBLE is written, so a reader sees an absent field as the default
    // number 0.
    if (intensitiesDataType_ != com.norterix.batmass.io.ms.api.DataType.DOUBLE.getNumber()) {
      output.writeEnum(5, intensitiesDataType_);
    }
    if (!masses_.isEmpty()) {
      output.writeBytes(6, masses_);
    }
    if (massesDataType_ != com.norterix.batmass.io.ms.api.DataType.DOUBLE.getNumber()) {
      output.writeEnum(7, massesDataType_);
    }
    if (byteOrder_ != com.norterix.batmass.io.ms.api.ByteOrder.LE.getNumber()) {
      output.writeEnum(8, byteOrder_);
    }
    // Re-emits fields this schema did not recognise when parsing, keeping them across a round
    // trip.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. After that the cached size is returned, which is
    // correct because all fields are immutable.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (isProfile_ != com.norterix.batmass.io.ms.api.TriState.UNKNOWN.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(1, isProfile_);
    }
    if (countSpectra_ != 0) {
      size += CodedOutputStream
        .computeInt32Size(2, countSpectra_);
    }
    {
      // Example: the list [100, 300] gives 1 + 2 = 3 bytes of varints. A negative int32 costs 10
      // bytes, because it is sign-extended to 64 bits.
      int dataSize = 0;
      for (int i = 0; i < spectraLengths_.size(); i++) {
        dataSize += CodedOutputStream
          .computeInt32SizeNoTag(spectraLengths_.getInt(i));
      }
      size += dataSize;
      // For a non-empty list, adds one byte for tag 26 and the varint size of dataSize. The list
      // [100, 300] therefore takes 1 + 1 + 3 = 5 bytes in total.
      if (!getSpectraLengthsList().isEmpty()) {
        size += 1;
        size += CodedOutputStream
          .computeInt32SizeNoTag(dataSize);
      }
      // Stored even when it is 0, so writeTo always finds a current value after this call.
      spectraLengthsMemoizedSerializedSize = dataSize;
    }
    if (!intensities_.isEmpty()) {
      size += CodedOutputStream
        .computeBytesSize(4, intensities_);
    }
    if (intensitiesDataType_ != com.norterix.batmass.io.ms.api.DataType.DOUBLE.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(5, intensitiesDataType_);
    }
    if (!masses_.isEmpty()) {
      size += CodedOutputStream
        .computeBytesSize(6, masses_);
    }
    if (massesDataType_ != com.norterix.batmass.io.ms.api.DataType.DOUBLE.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(7, massesDataType_);
    }
    if (byteOrder_ != com.norterix.batmass.io.ms.api.ByteOrder.LE.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(8, byteOrder_);
    }
    // Unknown fields count toward the size because writeTo emits them.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Identical references are equal without comparing any fields.
    if (obj == this) {
     return true;
    }
    // Objects of another type go to the superclass comparison.
    if (!(obj instanceof com.norterix.batmass.io.ms.api.MsFrameData)) {
      return super.equals(obj);
    }
    com.norterix.batmass.io.ms.api.MsFrameData other = (com.norterix.batmass.io.ms.api.MsFrameData) obj;

    // Enum fields are compared by raw number, so two different unrecognized numbers make the
    // messages unequal.
    if (isProfile_ != other.isProfile_) return false;
    if (getCountSpectra()
        != other.getCountSpectra()) return false;
    if (!getSpectraLengthsList()
        .equals(other.getSpectraLengthsList())) return false;
    if (!getIntensities()
        .equals(other.getIntensities())) return false;
    if (intensitiesDataType_ != other.intensitiesDataType_) return false;
    if (!getMasses()
        .equals(other.getMasses())) return false;
    if (massesDataType_ != other.massesDataType_) return false;
    if (byteOrder_ != other.byteOrder_) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed. A hash that happens to be 0 is therefore recomputed on each call,
    // with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor and each field number with the field value using fixed odd multipliers,
    // so equal messages as defined by equals hash alike.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + IS_PROFILE_FIELD_NUMBER;
    hash = (53 * hash) + isProfile_;
    hash = (37 * hash) + COUNT_SPECTRA_FIELD_NUMBER;
    hash = (53 * hash) + getCountSpectra();
    // The list contributes only when non-empty, so an empty list and an absent list hash the same,
    // just as they compare equal.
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
    // Unknown fields are mixed in last, matching their part in equals.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Byte-source overloads hand off to PARSER, which also runs isInitialized. Here that check
   * always passes, so only malformed bytes make them fail.
   */
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream overloads go through parseWithIOException, so plain I/O errors reach the caller as
   * IOException instead of wrapped protocol errors.
   */
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * one after another from one stream.
   */
  public static com.norterix.batmass.io.ms.api.MsFrameData parseDelimitedFrom(InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from an already wrapped CodedInputStream, with the same error handling as the
   * InputStream overloads.
   */
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starting from DEFAULT_INSTANCE makes toBuilder return a plain empty Builder without merging
   * anything.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Builder pre-filled with the non-default fields of prototype, using mergeFrom's overlay rules.
   */
  public static Builder newBuilder(com.norterix.batmass.io.ms.api.MsFrameData prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it. Any other message
    // merges itself into a new Builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Creates a builder attached to a parent builder, so that changes made through it are reported
    // upward via onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameData}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.MsFrameData)
      com.norterix.batmass.io.ms.api.MsFrameDataOrBuilder {
    /**
     * Same descriptor as the message; reflection on builders uses it.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.norterix.batmass.io.ms.api.MsFrameData.class, com.norterix.batmass.io.ms.api.MsFrameData.Builder.class);
    }

    // Construct using com.norterix.batmass.io.ms.api.MsFrameData.newBuilder()
    private Builder() {
      // Both constructors start with every field at its default through the field initializers
      // below.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      // Registers the parent, which onChanged notifies after every mutation.
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * The message has no sub-message fields, so there are no nested field builders to create and
     * the flag check has an empty body.
     */
    private void maybeForceBuilderInitialization() {
      if (com.norterix.batmass.io.ms.api.MsFrameData.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Resets every field to the value a freshly parsed empty message would have.
      super.clear();
      isProfile_ = 0;

      countSpectra_ = 0;

      spectraLengths_ = emptyIntList();
      // Clearing bit 0 marks the list as the shared immutable empty list, so the next add copies
      // it first.
      bitField0_ = (bitField0_ & ~0x00000001);
      intensities_ = ByteString.EMPTY;

      intensitiesDataType_ = 0;

      masses_ = ByteString.EMPTY;

      massesDataType_ = 0;

      byteOrder_ = 0;

      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
    }

    @Override
    public com.norterix.batmass.io.ms.api.MsFrameData getDefaultInstanceForType() {
      return com.norterix.batmass.io.ms.api.MsFrameData.getDefaultInstance();
    }

    /**
     * Same as buildPartial plus the initialization check, which never fails for this message.
     */
    @Override
    public com.norterix.batmass.io.ms.api.MsFrameData build() {
      com.norterix.batmass.io.ms.api.MsFrameData result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public com.norterix.batmass.io.ms.api.MsFrameData buildPartial() {
      // Copies each field into a new message. The builder stays usable afterwards, but further
      // list changes go to a fresh copy.
      com.norterix.batmass.io.ms.api.MsFrameData result = new com.norterix.batmass.io.ms.api.MsFrameData(this);
      int from_bitField0_ = bitField0_;
      result.isProfile_ = isProfile_;
      result.countSpectra_ = countSpectra_;
      // Freezes the builder's own list so the message can share it. Dropping bit 0 makes the next
      // builder mutation copy the list instead of changing the built message.
      if (((bitField0_ & 0x00000001) != 0)) {
        spectraLengths_.makeImmutable();
        bitField0_ = (bitField0_ & ~0x00000001);
      }
      result.spectraLengths_ = spectraLengths_;
      result.intensities_ = intensities_;
      result.intensitiesDataType_ = intensitiesDataType_;
      result.masses_ = masses_;
      result.massesDataType_ = massesDataType_;
      result.byteOrder_ = byteOrder_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      // Delegates to the superclass clone; the override narrows the return type to Builder.
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      // The reflective setters and clearers in this group delegate unchanged and narrow the return
      // type to Builder.
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // The typed overload is preferred for this message type. Any other message type goes through
      // the superclass's reflective merge by field descriptor.
      if (other instanceof com.norterix.batmass.io.ms.api.MsFrameData) {
        return mergeFrom((com.norterix.batmass.io.ms.api.MsFrameData)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.norterix.batmass.io.ms.api.MsFrameData other) {
      // Merging the default instance would change nothing, so it returns at once.
      if (other == com.norterix.batmass.io.ms.api.MsFrameData.getDefaultInstance()) return this;
      // Scalars and enums are copied only when the source holds a non-zero value, so a zero in
      // other never overwrites a value set here.
      if (other.isProfile_ != 0) {
        setIsProfileValue(other.getIsProfileValue());
      }
      if (other.getCountSpectra() != 0) {
        setCountSpectra(other.getCountSpectra());
      }
      // Lists concatenate. When this list is empty, the other message's frozen list is adopted
      // without copying and bit 0 is cleared, so a later add copies it first.
      if (!other.spectraLengths_.isEmpty()) {
        if (spectraLengths_.isEmpty()) {
          spectraLengths_ = other.spectraLengths_;
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          ensureSpectraLengthsIsMutable();
          spectraLengths_.addAll(other.spectraLengths_);
        }
        onChanged();
      }
      // Compares by reference to the shared EMPTY instance. A payload that is not that instance is
      // copied over, even when it has zero bytes.
      if (other.getIntensities() != ByteString.EMPTY) {
        setIntensities(other.getIntensities());
      }
      if (other.intensitiesDataType_ != 0) {
        setIntensitiesDataTypeValue(other.getIntensitiesDataTypeValue());
      }
      if (other.getMasses() != ByteString.EMPTY) {
        setMasses(other.getMasses());
      }
      if (other.massesDataType_ != 0) {
        setMassesDataTypeValue(other.getMassesDataTypeValue());
      }
      if (other.byteOrder_ != 0) {
        setByteOrderValue(other.getByteOrderValue());
      }
      // Unknown fields from other are merged into those already held by this builder.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No required fields, so a builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      com.norterix.batmass.io.ms.api.MsFrameData parsedMessage = null;
      try {
        // Parses a whole message from the stream, and on success its non-default fields are merged
        // in the finally block.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Salvages the message read before the error so its fields are still merged, then rethrows
        // the underlying IOException when one caused the failure.
        parsedMessage = (com.norterix.batmass.io.ms.api.MsFrameData) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // Null only when no message could be recovered at all, in which case the builder is left
        // unchanged.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0 set means spectraLengths_ is a private mutable list owned by this builder. Clear means
     * it may be shared and must be copied before any change.
     */
    private int bitField0_;

    /**
     * Raw TriState number, 0 by default.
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
     * @param value The isProfile to set.
     * @return This builder for chaining.
     */
    public Builder setIsProfileValue(int value) {
      
      // Any int is accepted without checking it against TriState, and getIsProfile then reports
      // UNRECOGNIZED for numbers with no constant.
      isProfile_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return The isProfile.
     */
    @Override
    public com.norterix.batmass.io.ms.api.TriState getIsProfile() {
      @SuppressWarnings("deprecation")
      com.norterix.batmass.io.ms.api.TriState result = com.norterix.batmass.io.ms.api.TriState.valueOf(isProfile_);
      return result == null ? com.norterix.batmass.io.ms.api.TriState.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @param value The isProfile to set.
     * @return This builder for chaining.
     */
    public Builder setIsProfile(com.norterix.batmass.io.ms.api.TriState value) {
      // A null enum has no number, so it is rejected before any state changes.
      if (value == null) {
        throw new NullPointerException();
      }
      
      isProfile_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsProfile() {
      
      // Resets to 0, the number mergeFrom treats as unset.
      isProfile_ = 0;
      onChanged();
      return this;
    }

    /**
     * Count value held by the builder, 0 until set or merged.
     */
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
      
      // Stored as given; negative values are allowed and are later encoded as 10-byte varints.
      countSpectra_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int32 count_spectra = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearCountSpectra() {
      
      countSpectra_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list with bit 0 clear.
     */
    private Internal.IntList spectraLengths_ = emptyIntList();
    private void ensureSpectraLengthsIsMutable() {
      // Copy-on-write: the first mutation after construction, build or adoption in mergeFrom
      // copies the list and sets bit 0. Later mutations reuse the copy.
      if (!((bitField0_ & 0x00000001) != 0)) {
        spectraLengths_ = mutableCopy(spectraLengths_);
        bitField0_ |= 0x00000001;
       }
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @return A list containing the spectraLengths.
     */
    public java.util.List<Integer>
        getSpectraLengthsList() {
      // A list owned by the builder is wrapped read-only so callers cannot change it without going
      // through onChanged. A shared list is returned directly.
      return ((bitField0_ & 0x00000001) != 0) ?
               java.util.Collections.unmodifiableList(spectraLengths_) : spectraLengths_;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @return The count of spectraLengths.
     */
    public int getSpectraLengthsCount() {
      // Reads the current list whether it is shared or owned; reads never trigger a copy.
      return spectraLengths_.size();
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param index The index of the element to return.
     * @return The spectraLengths at the given index.
     */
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
      // The index must already exist in the list, since this replaces an element rather than
      // appending one.
      ensureSpectraLengthsIsMutable();
      spectraLengths_.setInt(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param value The spectraLengths to add.
     * @return This builder for chaining.
     */
    public Builder addSpectraLengths(int value) {
      // Appends after making sure the builder owns a mutable copy.
      ensureSpectraLengthsIsMutable();
      spectraLengths_.addInt(value);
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
      // Appends every element of values in iteration order through the library helper.
      ensureSpectraLengthsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, spectraLengths_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSpectraLengths() {
      // Drops the list instead of emptying it, so a list shared with a built message stays intact.
      spectraLengths_ = emptyIntList();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }

    /**
     * Payload bytes held by the builder, EMPTY by default.
     */
    private ByteString intensities_ = ByteString.EMPTY;
    /**
     * <pre>
     * Packed intensities
     * </pre>
     *
     * <code>bytes intensities = 4;</code>
     * @return The intensities.
     */
    @Override
    public ByteString getIntensities() {
      return intensities_;
    }
    /**
     * <pre>
     * Packed intensities
     * </pre>
     *
     * <code>bytes intensities = 4;</code>
     * @param value The intensities to set.
     * @return This builder for chaining.
     */
    public Builder setIntensities(ByteString value) {
      // Null is rejected; an empty ByteString is the way to express no payload.
      if (value == null) {
    throw new NullPointerException();
  }
  
      intensities_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Packed intensities
     * </pre>
     *
     * <code>bytes intensities = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearIntensities() {
      
      // Resets to the default instance's value, which is the shared EMPTY string.
      intensities_ = getDefaultInstance().getIntensities();
      onChanged();
      return this;
    }

    /**
     * Raw DataType number for the intensities payload, 0 by default.
     */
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
     * @param value The intensitiesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setIntensitiesDataTypeValue(int value) {
      
      // Stores any int unchecked; the typed getter maps unknown numbers to UNRECOGNIZED.
      intensitiesDataType_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return The intensitiesDataType.
     */
    @Override
    public com.norterix.batmass.io.ms.api.DataType getIntensitiesDataType() {
      @SuppressWarnings("deprecation")
      com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.valueOf(intensitiesDataType_);
      return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @param value The intensitiesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setIntensitiesDataType(com.norterix.batmass.io.ms.api.DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      
      // Stores the constant's wire number.
      intensitiesDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearIntensitiesDataType() {
      
      // Resets to 0, which mergeFrom treats as unset.
      intensitiesDataType_ = 0;
      onChanged();
      return this;
    }

    /**
     * Payload bytes held by the builder, EMPTY by default.
     */
    private ByteString masses_ = ByteString.EMPTY;
    /**
     * <pre>
     * Packed masses
     * </pre>
     *
     * <code>bytes masses = 6;</code>
     * @return The masses.
     */
    @Override
    public ByteString getMasses() {
      return masses_;
    }
    /**
     * <pre>
     * Packed masses
     * </pre>
     *
     * <code>bytes masses = 6;</code>
     * @param value The masses to set.
     * @return This builder for chaining.
     */
    public Builder setMasses(ByteString value) {
      // Null is rejected before the field is touched.
      if (value == null) {
    throw new NullPointerException();
  }
  
      masses_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Packed masses
     * </pre>
     *
     * <code>bytes masses = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearMasses() {
      
      // Resets to the default instance's empty payload.
      masses_ = getDefaultInstance().getMasses();
      onChanged();
      return this;
    }

    /**
     * Raw DataType number for the masses payload, 0 by default.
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
     * @param value The massesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setMassesDataTypeValue(int value) {
      
      // Stores any int unchecked, like the other raw enum setters.
      massesDataType_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return The massesDataType.
     */
    @Override
    public com.norterix.batmass.io.ms.api.DataType getMassesDataType() {
      @SuppressWarnings("deprecation")
      com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.valueOf(massesDataType_);
      return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @param value The massesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setMassesDataType(com.norterix.batmass.io.ms.api.DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      
      // Stores the constant's wire number.
      massesDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearMassesDataType() {
      
      // Resets to 0, the value treated as unset.
      massesDataType_ = 0;
      onChanged();
      return this;
    }

    /**
     * Raw ByteOrder number shared by both payloads, 0 by default.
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
     * @param value The byteOrder to set.
     * @return This builder for chaining.
     */
    public Builder setByteOrderValue(int value) {
      
      // Stores any int unchecked; getByteOrder maps numbers without a constant to UNRECOGNIZED.
      byteOrder_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return The byteOrder.
     */
    @Override
    public com.norterix.batmass.io.ms.api.ByteOrder getByteOrder() {
      @SuppressWarnings("deprecation")
      com.norterix.batmass.io.ms.api.ByteOrder result = com.norterix.batmass.io.ms.api.ByteOrder.valueOf(byteOrder_);
      return result == null ? com.norterix.batmass.io.ms.api.ByteOrder.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @param value The byteOrder to set.
     * @return This builder for chaining.
     */
    public Builder setByteOrder(com.norterix.batmass.io.ms.api.ByteOrder value) {
      if (value == null) {
        throw new NullPointerException();
      }
      
      // Stores the constant's wire number.
      byteOrder_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearByteOrder() {
      
      // Resets to 0, the value mergeFrom skips.
      byteOrder_ = 0;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces the builder's unknown fields outright; the override only narrows the return type.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Combines the given unknown fields with those already held. The typed mergeFrom uses this
      // to carry over another message's unknown fields.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.MsFrameData)
  }

  // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.MsFrameData)
  private static final com.norterix.batmass.io.ms.api.MsFrameData DEFAULT_INSTANCE;
  static {
    // Built with the no-argument constructor, so all fields hold wire defaults. Builder code
    // compares against this exact reference to skip work.
    DEFAULT_INSTANCE = new com.norterix.batmass.io.ms.api.MsFrameData();
  }

  public static com.norterix.batmass.io.ms.api.MsFrameData getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Single shared parser. Each parse builds a new message through the private stream constructor.
   */
  private static final Parser<MsFrameData>
      PARSER = new AbstractParser<MsFrameData>() {
    @Override
    public MsFrameData parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Returns the message even when it is unfinished; callers that need a check rely on the
      // parser's outer parseFrom paths.
      return new MsFrameData(input, extensionRegistry);
    }
  };

  /**
   * Exposes the shared parser, for example for reading several messages one after another from a
   * stream.
   */
  public static Parser<MsFrameData> parser() {
    return PARSER;
  }

  @Override
  public Parser<MsFrameData> getParserForType() {
    // Same parser as parser(), returned through the Message interface.
    return PARSER;
  }

  @Override
  public com.norterix.batmass.io.ms.api.MsFrameData getDefaultInstanceForType() {
    // Same instance as getDefaultInstance, returned through the Message interface.
    return DEFAULT_INSTANCE;
  }

}
