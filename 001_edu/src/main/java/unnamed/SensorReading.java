/*
 * Protocol-buffer class for one search hit. It holds plain scalars and strings, a packed float
 * list (field 6), three presence-tracked optional fields (11 to 13) and a repeated Settings list
 * (14). Builder collects values, and buildPartial copies them, including the presence bits, into
 * an immutable instance; PARSER fills a Builder through mergeFrom. writeTo relies on
 * getSerializedSize having run, because that call computes the byte length of the packed list,
 * which writeTo emits as its prefix.
 */
package unnamed;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The Hit message: one ranked peptide of a ResultReply. nextscore, numMatchedIons and
 * numTotalIons are proto3 optional fields, written whenever they were set, even to zero.
 */
public final class SensorReading extends GeneratedMessageV3 {
  // Use SensorReading.newBuilder() to construct.
  private SensorReading(GeneratedMessageV3.Builder<?> builder) {
    // The superclass carries the builder's unknown fields into the message.
    super(builder);
  }
  private SensorReading() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new SensorReading();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return RealTimeProto.hitDescriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Shared with Builder and resolved on first use; the accessors are matched by name.
    return RealTimeProto.hitFieldAccessorTable
        .ensureFieldAccessorsInitialized(
            SensorReading.class, Builder.class);
  }

  /**
   * Presence of the optional fields: 0x01 nextscore, 0x02 numMatchedIons, 0x04 numTotalIons.
   */
  private int bitField0_;
  private int rank_;
  private float hyperscore_;
  private float expect_;
  /**
   * The empty string is the default and is never written.
   */
  private String peptideSequence_ = "";
  private float massDiff_;
  /**
   * The shared empty list, until a builder supplies its own.
   */
  private Internal.FloatList modMasses_ = emptyFloatList();
  /**
   * Byte length of the packed mod masses, without tag and length prefix; -1 until
   * getSerializedSize runs.
   */
  private int modMassesMemoizedSerializedSize = -1;
  private float nTermMass_;
  private float cTermMass_;
  private boolean isDecoy_;
  private String proteins_ = "";
  /**
   * Counts as set only when bit 0x01 is on; otherwise it reads as 0.
   */
  private float nextscore_;
  private int numMatchedIons_;
  private int numTotalIons_;
  /**
   * Fragment messages of field 14; never null.
   */
  private List<Settings> matchedFragments_ = Collections.emptyList();

  public int getRank() {
    return rank_;
  }
  public float getHyperscore() {
    return hyperscore_;
  }
  public float getExpect() {
    return expect_;
  }
  public String getPeptideSequence() {
    return peptideSequence_;
  }
  public ByteString getPeptideSequenceBytes() {
    // Each call encodes the string into a new ByteString.
    return ByteString.copyFromUtf8(peptideSequence_);
  }
  public float getMassDiff() {
    return massDiff_;
  }
  /**
   * The internal list itself, either the empty list or one frozen in buildPartial; getModMasses
   * reads a value without boxing.
   */
  public List<Float> getModMassesList() {
    return modMasses_;
  }
  public int getModMassesCount() {
    return modMasses_.size();
  }
  public float getModMasses(int index) {
    return modMasses_.getFloat(index);
  }
  public float getNTermMass() {
    return nTermMass_;
  }
  public float getCTermMass() {
    return cTermMass_;
  }
  public boolean getIsDecoy() {
    return isDecoy_;
  }
  public String getProteins() {
    return proteins_;
  }
  public ByteString getProteinsBytes() {
    return ByteString.copyFromUtf8(proteins_);
  }
  public boolean hasNextscore() {
    // Presence is tracked apart from the value, so a stored 0 differs from an unset field.
    return ((bitField0_ & 0x00000001) != 0);
  }
  public float getNextscore() {
    return nextscore_;
  }
  public boolean hasNumMatchedIons() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  public int getNumMatchedIons() {
    return numMatchedIons_;
  }
  public boolean hasNumTotalIons() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  public int getNumTotalIons() {
    return numTotalIons_;
  }
  public List<Settings> getMatchedFragmentsList() {
    return matchedFragments_;
  }
  public int getMatchedFragmentsCount() {
    return matchedFragments_.size();
  }
  public Settings getMatchedFragments(int index) {
    return matchedFragments_.get(index);
  }

  /**
   * The message has no required fields.
   */
  @Override
  public final boolean isInitialized() {
    return true;
  }

  /**
   * Fields are written in field-number order. Zero scalars, empty strings and empty lists are
   * skipped; the three optional fields are written when present.
   */
  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Fills modMassesMemoizedSerializedSize, written below as the packed length prefix.
    getSerializedSize();
    // A non-zero rank is written under tag 8, and 0 is omitted.
    if (rank_ != 0) {
      output.writeInt32(1, rank_);
    }
    // Raw bits are compared, so +0.0 is skipped, but -0.0 and NaN, whose bits are non-zero, are
    // written.
    if (Float.floatToRawIntBits(hyperscore_) != 0) {
      output.writeFloat(2, hyperscore_);
    }
    if (Float.floatToRawIntBits(expect_) != 0) {
      output.writeFloat(3, expect_);
    }
    if (!peptideSequence_.isEmpty()) {
      output.writeString(4, peptideSequence_);
    }
    if (Float.floatToRawIntBits(massDiff_) != 0) {
      output.writeFloat(5, massDiff_);
    }
    // The tag and length prefix are written only for a non-empty list.
    if (modMasses_.size() > 0) {
      // 50 is the packed tag for field 6, (6 << 3) | 2.
      output.writeUInt32NoTag(50);
      // The length in bytes, four per float.
      output.writeUInt32NoTag(modMassesMemoizedSerializedSize);
    }
    // Each float follows with no tag, as four little-endian bytes.
    for (int i = 0; i < modMasses_.size(); i++) {
      output.writeFloatNoTag(modMasses_.getFloat(i));
    }
    if (Float.floatToRawIntBits(nTermMass_) != 0) {
      output.writeFloat(7, nTermMass_);
    }
    if (Float.floatToRawIntBits(cTermMass_) != 0) {
      output.writeFloat(8, cTermMass_);
    }
    // Only true is written; false is the default.
    if (isDecoy_) {
      output.writeBool(9, isDecoy_);
    }
    if (!proteins_.isEmpty()) {
      output.writeString(10, proteins_);
    }
    // Unlike the scalars above, these three are written whenever their bit is set, even when the
    // value is 0.
    if (hasNextscore()) {
      output.writeFloat(11, nextscore_);
    }
    if (hasNumMatchedIons()) {
      output.writeInt32(12, numMatchedIons_);
    }
    if (hasNumTotalIons()) {
      output.writeInt32(13, numTotalIons_);
    }
    // Each fragment is a separate length-delimited field 14.
    for (Settings fragment : matchedFragments_) {
      output.writeMessage(14, fragment);
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * The presence checks must match writeTo. The result is memoized in memoizedSize.
   */
  @Override
  public int getSerializedSize() {
    // The message is immutable, so the first computed size stays valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (rank_ != 0) {
      size += CodedOutputStream.computeInt32Size(1, rank_);
    }
    if (Float.floatToRawIntBits(hyperscore_) != 0) {
      size += CodedOutputStream.computeFloatSize(2, hyperscore_);
    }
    if (Float.floatToRawIntBits(expect_) != 0) {
      size += CodedOutputStream.computeFloatSize(3, expect_);
    }
    if (!peptideSequence_.isEmpty()) {
      size += CodedOutputStream.computeStringSize(4, peptideSequence_);
    }
    if (Float.floatToRawIntBits(massDiff_) != 0) {
      size += CodedOutputStream.computeFloatSize(5, massDiff_);
    }
    {
      // Example: 3 mod masses give 12 data bytes, plus 1 tag byte and 1 length byte, 14 in all.
      int dataSize = 4 * modMasses_.size();
      size += dataSize;
      if (dataSize > 0) {
        // The 1 is the one-byte tag 50; the length is a varint, which takes one byte up to 127.
        size += 1 + CodedOutputStream.computeInt32SizeNoTag(dataSize);
      }
      // Cached even when 0, because writeTo reads it for the length prefix.
      modMassesMemoizedSerializedSize = dataSize;
    }
    if (Float.floatToRawIntBits(nTermMass_) != 0) {
      size += CodedOutputStream.computeFloatSize(7, nTermMass_);
    }
    if (Float.floatToRawIntBits(cTermMass_) != 0) {
      size += CodedOutputStream.computeFloatSize(8, cTermMass_);
    }
    if (isDecoy_) {
      size += CodedOutputStream.computeBoolSize(9, isDecoy_);
    }
    if (!proteins_.isEmpty()) {
      size += CodedOutputStream.computeStringSize(10, proteins_);
    }
    // The same presence rule as in writeTo; if the two diverged, the memoized size would not match
    // the bytes written.
    if (hasNextscore()) {
      size += CodedOutputStream.computeFloatSize(11, nextscore_);
    }
    if (hasNumMatchedIons()) {
      size += CodedOutputStream.computeInt32Size(12, numMatchedIons_);
    }
    if (hasNumTotalIons()) {
      size += CodedOutputStream.computeInt32Size(13, numTotalIons_);
    }
    for (Settings fragment : matchedFragments_) {
      size += CodedOutputStream.computeMessageSize(14, fragment);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Builders start from the default instance's empty Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  @Override
  public Builder toBuilder() {
    // Non-default messages are copied in through the generic merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    return new Builder(parent);
  }

  /**
   * Mutable builder for the Hit message. bitField0_ holds the presence of the optional fields,
   * with the same bits as the message.
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> {
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RealTimeProto.hitFieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SensorReading.class, Builder.class);
    }

    // Construct using SensorReading.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }

    private int bitField0_;
    private int rank_;
    private float hyperscore_;
    private float expect_;
    private String peptideSequence_ = "";
    private float massDiff_;
    /**
     * May be shared with a built message; ensureModMassesIsMutable copies it before any write.
     */
    private Internal.FloatList modMasses_ = emptyFloatList();
    private float nTermMass_;
    private float cTermMass_;
    private boolean isDecoy_;
    private String proteins_ = "";
    private float nextscore_;
    private int numMatchedIons_;
    private int numTotalIons_;
    /**
     * Starts empty and immutable, and is linked to this builder for change notices.
     */
    private final RepeatedFieldBuilderV3<Settings, Settings.Builder, SettingsOrBuilder>
        matchedFragmentsBuilder_ = new RepeatedFieldBuilderV3<>(
            Collections.emptyList(), false, getParentForChildren(), isClean());

    @Override
    public Builder clear() {
      super.clear();
      // Clearing the bits drops presence, so cleared optional fields are not written.
      bitField0_ = 0;
      rank_ = 0;
      hyperscore_ = 0F;
      expect_ = 0F;
      peptideSequence_ = "";
      massDiff_ = 0F;
      // Replaced rather than cleared in place, since the current list may be shared with a built
      // message.
      modMasses_ = emptyFloatList();
      nTermMass_ = 0F;
      cTermMass_ = 0F;
      isDecoy_ = false;
      proteins_ = "";
      nextscore_ = 0F;
      numMatchedIons_ = 0;
      numTotalIons_ = 0;
      matchedFragmentsBuilder_.clear();
      return this;
    }

    @Override
    public SensorReading getDefaultInstanceForType() {
      return SensorReading.getDefaultInstance();
    }

    @Override
    public SensorReading build() {
      SensorReading result = buildPartial();
      // Never true here, since isInitialized returns true.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public SensorReading buildPartial() {
      SensorReading result = new SensorReading(this);
      // Presence bits are copied as they are, so the built message writes the same optional
      // fields.
      result.bitField0_ = bitField0_;
      result.rank_ = rank_;
      result.hyperscore_ = hyperscore_;
      result.expect_ = expect_;
      result.peptideSequence_ = peptideSequence_;
      result.massDiff_ = massDiff_;
      // Frozen before it is shared; a later add in this builder copies it first.
      modMasses_.makeImmutable();
      result.modMasses_ = modMasses_;
      result.nTermMass_ = nTermMass_;
      result.cTermMass_ = cTermMass_;
      result.isDecoy_ = isDecoy_;
      result.proteins_ = proteins_;
      result.nextscore_ = nextscore_;
      result.numMatchedIons_ = numMatchedIons_;
      result.numTotalIons_ = numTotalIons_;
      result.matchedFragments_ = matchedFragmentsBuilder_.build();
      onBuilt();
      return result;
    }

    /**
     * Reads tag/value pairs until the end of input (tag 0) or an end-group tag. Unknown tags are
     * kept in the unknown field set.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      try {
        boolean done = false;
        while (!done) {
          // A tag is the field number shifted left by 3, ORed with the wire type: 0 for a varint,
          // 2 for length-delimited, 5 for a fixed 32-bit value. Example: 21 is 2 << 3 | 5, the
          // float hyperscore.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8:
              rank_ = input.readInt32();
              break;
            case 21:
              hyperscore_ = input.readFloat();
              break;
            case 29:
              expect_ = input.readFloat();
              break;
            case 34:
              // Invalid UTF-8 makes readStringRequireUtf8 throw InvalidProtocolBufferException.
              peptideSequence_ = input.readStringRequireUtf8();
              break;
            case 45:
              massDiff_ = input.readFloat();
              break;
            // Packed mod masses: one length-delimited block of 4-byte floats.
            case 50: {
              // pushLimit confines reads to the block's declared length and returns the old limit
              // for popLimit. Example: a length of 8 holds two floats.
              int limit = input.pushLimit(input.readRawVarint32());
              // Makes a private copy if the list is still shared.
              ensureModMassesIsMutable();
              while (input.getBytesUntilLimit() > 0) {
                modMasses_.addFloat(input.readFloat());
              }
              input.popLimit(limit);
              break;
            }
            // An unpacked mod mass, tag (6 << 3) | 5.
            case 53:
              // Each unpacked occurrence appends, mixing with packed blocks in wire order.
              ensureModMassesIsMutable();
              modMasses_.addFloat(input.readFloat());
              break;
            case 61:
              nTermMass_ = input.readFloat();
              break;
            case 69:
              cTermMass_ = input.readFloat();
              break;
            case 72:
              isDecoy_ = input.readBool();
              break;
            case 82:
              proteins_ = input.readStringRequireUtf8();
              break;
            case 93:
              nextscore_ = input.readFloat();
              // Setting the bit records presence even when the value read is 0.
              bitField0_ |= 0x00000001;
              break;
            // 96 is field 12 as a varint, and 104 below is field 13; each sets its own presence
            // bit.
            case 96:
              numMatchedIons_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            case 104:
              numTotalIons_ = input.readInt32();
              bitField0_ |= 0x00000004;
              break;
            case 114:
              // 114 is field 14, length-delimited; each occurrence appends one fragment.
              matchedFragmentsBuilder_.addMessage(
                  input.readMessage(Settings.parser(), extensionRegistry));
              break;
            default:
              // Other tags go to the unknown field set, and writeTo writes them back.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Restores the original IOException if the parser wrapped one.
        throw e.unwrapIOException();
      } finally {
        // This runs on failure too, so a partial merge still counts as a change.
        onChanged();
      }
      return this;
    }

    // The getters, setters and clear methods of every field are looked up by name by
    // RealTimeProto's accessor table.
    public int getRank() {
      return rank_;
    }
    public Builder setRank(int value) {
      rank_ = value;
      // onChanged tells a parent builder, if there is one, that this one changed.
      onChanged();
      return this;
    }
    public Builder clearRank() {
      return setRank(0);
    }

    public float getHyperscore() {
      return hyperscore_;
    }
    public Builder setHyperscore(float value) {
      hyperscore_ = value;
      onChanged();
      return this;
    }
    public Builder clearHyperscore() {
      return setHyperscore(0F);
    }

    public float getExpect() {
      return expect_;
    }
    public Builder setExpect(float value) {
      expect_ = value;
      onChanged();
      return this;
    }
    public Builder clearExpect() {
      return setExpect(0F);
    }

    public String getPeptideSequence() {
      return peptideSequence_;
    }
    public ByteString getPeptideSequenceBytes() {
      return ByteString.copyFromUtf8(peptideSequence_);
    }
    public Builder setPeptideSequence(String value) {
      peptideSequence_ = value;
      onChanged();
      return this;
    }
    public Builder setPeptideSequenceBytes(ByteString value) {
      // Decodes the bytes as UTF-8.
      return setPeptideSequence(value.toStringUtf8());
    }
    public Builder clearPeptideSequence() {
      return setPeptideSequence("");
    }

    public float getMassDiff() {
      return massDiff_;
    }
    public Builder setMassDiff(float value) {
      massDiff_ = value;
      onChanged();
      return this;
    }
    public Builder clearMassDiff() {
      return setMassDiff(0F);
    }

    private void ensureModMassesIsMutable() {
      // Copy-on-write: a list frozen by buildPartial or getModMassesList is copied once, then
      // edited in place.
      if (!modMasses_.isModifiable()) {
        modMasses_ = makeMutableCopy(modMasses_);
      }
    }
    public List<Float> getModMassesList() {
      // The returned list is frozen so callers cannot change it; the next edit through this
      // builder copies it first.
      modMasses_.makeImmutable();
      return modMasses_;
    }
    public int getModMassesCount() {
      return modMasses_.size();
    }
    public float getModMasses(int index) {
      return modMasses_.getFloat(index);
    }
    public Builder setModMasses(int index, float value) {
      ensureModMassesIsMutable();
      modMasses_.setFloat(index, value);
      onChanged();
      return this;
    }
    public Builder addModMasses(float value) {
      ensureModMassesIsMutable();
      modMasses_.addFloat(value);
      onChanged();
      return this;
    }
    public Builder clearModMasses() {
      // The shared empty list needs no copy now; the next add copies it.
      modMasses_ = emptyFloatList();
      onChanged();
      return this;
    }

    public float getNTermMass() {
      return nTermMass_;
    }
    public Builder setNTermMass(float value) {
      nTermMass_ = value;
      onChanged();
      return this;
    }
    public Builder clearNTermMass() {
      return setNTermMass(0F);
    }

    public float getCTermMass() {
      return cTermMass_;
    }
    public Builder setCTermMass(float value) {
      cTermMass_ = value;
      onChanged();
      return this;
    }
    public Builder clearCTermMass() {
      return setCTermMass(0F);
    }

    public boolean getIsDecoy() {
      return isDecoy_;
    }
    public Builder setIsDecoy(boolean value) {
      isDecoy_ = value;
      onChanged();
      return this;
    }
    public Builder clearIsDecoy() {
      return setIsDecoy(false);
    }

    public String getProteins() {
      return proteins_;
    }
    public ByteString getProteinsBytes() {
      return ByteString.copyFromUtf8(proteins_);
    }
    public Builder setProteins(String value) {
      proteins_ = value;
      onChanged();
      return this;
    }
    public Builder setProteinsBytes(ByteString value) {
      return setProteins(value.toStringUtf8());
    }
    public Builder clearProteins() {
      return setProteins("");
    }

    public boolean hasNextscore() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    public float getNextscore() {
      return nextscore_;
    }
    public Builder setNextscore(float value) {
      nextscore_ = value;
      // Even setNextscore(0) marks the field present, so 0 is then written.
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    public Builder clearNextscore() {
      // Clearing the bit, not just the value, keeps the field out of the output.
      bitField0_ &= ~0x00000001;
      nextscore_ = 0F;
      onChanged();
      return this;
    }

    public boolean hasNumMatchedIons() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    public int getNumMatchedIons() {
      return numMatchedIons_;
    }
    public Builder setNumMatchedIons(int value) {
      numMatchedIons_ = value;
      // The same presence rule as nextscore, on bit 0x02.
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    public Builder clearNumMatchedIons() {
      bitField0_ &= ~0x00000002;
      numMatchedIons_ = 0;
      onChanged();
      return this;
    }

    public boolean hasNumTotalIons() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    public int getNumTotalIons() {
      return numTotalIons_;
    }
    public Builder setNumTotalIons(int value) {
      numTotalIons_ = value;
      // The same presence rule, on bit 0x04.
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    public Builder clearNumTotalIons() {
      bitField0_ &= ~0x00000004;
      numTotalIons_ = 0;
      onChanged();
      return this;
    }

    public List<Settings> getMatchedFragmentsList() {
      return matchedFragmentsBuilder_.getMessageList();
    }
    public int getMatchedFragmentsCount() {
      return matchedFragmentsBuilder_.getCount();
    }
    public Settings getMatchedFragments(int index) {
      return matchedFragmentsBuilder_.getMessage(index);
    }
    public Settings.Builder getMatchedFragmentsBuilder(int index) {
      return matchedFragmentsBuilder_.getBuilder(index);
    }
    public Builder setMatchedFragments(int index, Settings value) {
      // Replaces the fragment at index; the repeated builder handles change notices itself, so
      // there is no onChanged here.
      matchedFragmentsBuilder_.setMessage(index, value);
      return this;
    }
    public Builder addMatchedFragments(Settings value) {
      matchedFragmentsBuilder_.addMessage(value);
      return this;
    }
    public Builder clearMatchedFragments() {
      matchedFragmentsBuilder_.clear();
      return this;
    }
  }

  /**
   * All fields are at their defaults; newBuilder and parsing start from it.
   */
  private static final SensorReading DEFAULT_INSTANCE = new SensorReading();

  public static SensorReading getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<SensorReading>
      PARSER = new AbstractParser<SensorReading>() {
    // On failure the thrown exception carries what was parsed so far.
    @Override
    public SensorReading parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Attaches what was read before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial suffices, since isInitialized is always true.
      return builder.buildPartial();
    }
  };

  /**
   * ResultReply uses this parser to read each hit.
   */
  public static Parser<SensorReading> parser() {
    return PARSER;
  }

  @Override
  public Parser<SensorReading> getParserForType() {
    return PARSER;
  }

  @Override
  public SensorReading getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
