/*
 * Holds a read-only protobuf message with seven scalar fields (three floats, three int32 values
 * and a boolean) plus any unknown fields, along with its mutable Builder and a stream parser.
 * Messages are made only through the Builder. Setters or stream parsing fill builder fields and
 * mark each one in a bit mask, and buildPartial copies the marked fields into a fresh message.
 * Serialization writes a field only when it differs from its zero default. The message caches its
 * serialized size and hash code on first use, and both message and builder take their descriptor
 * and reflective accessor table from RealTimeProto.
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

public final class Settings extends GeneratedMessageV3 implements SettingsOrBuilder
{
    /**
     * These are the message's field values. Each stays at its zero default unless buildPartial
     * copies a marked builder value into it, and writeTo and mergeFrom treat a zero value as not
     * set.
     */
    private float mz;
    private float intensity;
    private int ionType;
    private int position;
    private int charge;
    private boolean modified;
    private float modMass;
    /**
     * Cache for isInitialized, where -1 means not yet computed, 1 means true and 0 means false;
     * nothing here stores 0, so it only moves from -1 to 1.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Shared all-default message that getDefaultInstance returns and newBuilder starts from;
     * mergeFrom compares against it by identity to skip useless work.
     */
    private static final Settings DEFAULT_INSTANCE = new Settings();
    /**
     * Parses by filling a fresh Builder from the stream; on failure the partly filled message is
     * attached to the thrown exception so callers can see what was read before the error.
     */
    @SuppressWarnings("deprecation")
    private static final Parser<Settings> PARSER = new AbstractParser<Settings>()
    {
        @Override
        public Settings parsePartialFrom(final CodedInputStream input,
                                         final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
        {
            final Builder builder = newBuilder();
            try
            {
                // Builder.mergeFrom rethrows unwrapped I/O causes as IOException, which is why a
                // separate IOException catch follows.
                builder.mergeFrom(input, extensionRegistry);
            }
            catch (final InvalidProtocolBufferException e)
            {
                throw e.setUnfinishedMessage(builder.buildPartial());
            }
            catch (final UninitializedMessageException e)
            {
                // Conversion makes every failure reach callers as InvalidProtocolBufferException,
                // still carrying the partial message.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            }
            catch (final IOException e)
            {
                // A plain I/O error is wrapped for the same reason, so parsePartialFrom throws
                // only the one exception type.
                throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the initialization check, so a partly filled message can be
            // returned.
            return builder.buildPartial();
        }
    };

    // Use Settings.newBuilder() to construct.
    private Settings(final GeneratedMessageV3.Builder<?> builder)
    {
        super(builder);
    }

    /**
     * Used for DEFAULT_INSTANCE and newInstance; the assignments only repeat Java's defaults.
     */
    private Settings()
    {
        mz = 0.0F;
        intensity = 0.0F;
        ionType = 0;
        this.position = 0;
        charge = 0;
        modified = false;
        modMass = 0.0F;
    }

    /**
     * Lets the protobuf runtime create a blank instance reflectively.
     */
    @Override
    protected Object newInstance(final GeneratedMessageV3.UnusedPrivateParameter parameter)
    {
        return new Settings();
    }

    public static final Descriptors.Descriptor getDescriptor()
    {
        return RealTimeProto.fragmentDescriptor;
    }

    /**
     * Going through DEFAULT_INSTANCE.toBuilder gives an empty Builder with no merge step.
     */
    public static Builder newBuilder()
    {
        return DEFAULT_INSTANCE.toBuilder();
    }

    @Override
    public Builder toBuilder()
    {
        // The default instance needs no merge because every field is zero; any other message is
        // copied into a fresh builder by mergeFrom(Settings), which skips its zero fields.
        return this == DEFAULT_INSTANCE
                   ? new Builder() : new Builder().mergeFrom(this);
    }

    public static Settings getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    public static Parser<Settings> parser()
    {
        return PARSER;
    }

    /**
     * Getters return the stored value, which is the zero default when the field was never set or
     * parsed, so absence and an explicit zero look the same.
     */
    public float getMz()
    {
        return mz;
    }

    public float getIntensity()
    {
        return intensity;
    }

    public int getIonType()
    {
        return ionType;
    }

    public int getPosition()
    {
        return position;
    }

    public int getCharge()
    {
        return charge;
    }

    public boolean getModified()
    {
        return modified;
    }

    public float getModMass()
    {
        return modMass;
    }

    @Override
    public final boolean isInitialized()
    {
        // The message declares no required fields, so the first call caches 1 and every call
        // returns true.
        final byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
        {
            return true;
        }
        if (isInitialized == 0)
        {
            return false;
        }

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(final CodedOutputStream output)
        throws IOException
    {
        // Fields go out in field-number order, and each is skipped when it holds its default.
        // Float checks use raw bits, so -0.0F, whose bits are nonzero, is written while +0.0F is
        // not.
        if (Float.floatToRawIntBits(mz) != 0)
        {
            output.writeFloat(1, mz);
        }
        if (Float.floatToRawIntBits(intensity) != 0)
        {
            output.writeFloat(2, intensity);
        }
        if (ionType != 0)
        {
            output.writeInt32(3, ionType);
        }
        if (this.position != 0)
        {
            output.writeInt32(4, this.position);
        }
        if (charge != 0)
        {
            output.writeInt32(5, charge);
        }
        if (modified != false)
        {
            output.writeBool(6, modified);
        }
        if (Float.floatToRawIntBits(modMass) != 0)
        {
            output.writeFloat(7, modMass);
        }
        // Unknown fields captured during parsing are written after the known ones, so data under
        // unrecognized field numbers survives a parse and write round trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize()
    {
        // -1 marks the size as not yet computed. The size is computed once and cached, which holds
        // only because a built message never changes.
        int size = memoizedSize;
        if (size != -1)
        {
            return size;
        }

        size = 0;
        // Mirrors writeTo's skip conditions exactly, because if they diverged the reported size
        // would not match the bytes written. For example mz = 1.5F adds 5 bytes: one tag byte plus
        // four fixed bytes.
        if (Float.floatToRawIntBits(mz) != 0)
        {
            size += CodedOutputStream
                        .computeFloatSize(1, mz);
        }
        if (Float.floatToRawIntBits(intensity) != 0)
        {
            size += CodedOutputStream
                        .computeFloatSize(2, intensity);
        }
        if (ionType != 0)
        {
            // Int32 values are varints: ionType = 3 costs 2 bytes (tag plus one value byte), while
            // any negative int32 is sign-extended to a 10-byte varint, 11 bytes in all.
            size += CodedOutputStream
                        .computeInt32Size(3, ionType);
        }
        if (this.position != 0)
        {
            size += CodedOutputStream
                        .computeInt32Size(4, this.position);
        }
        if (charge != 0)
        {
            size += CodedOutputStream
                        .computeInt32Size(5, charge);
        }
        if (modified != false)
        {
            size += CodedOutputStream
                        .computeBoolSize(6, modified);
        }
        if (Float.floatToRawIntBits(modMass) != 0)
        {
            size += CodedOutputStream
                        .computeFloatSize(7, modMass);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // Any other object type is handed to the superclass comparison instead of simply returning
        // false.
        if (!(obj instanceof Settings))
        {
            return super.equals(obj);
        }
        final Settings other = (Settings)obj;

        // Floats are compared with floatToIntBits, so NaN equals NaN and 0.0F differs from -0.0F,
        // consistent with hashCode.
        if (
            Float.floatToIntBits(getMz()) != Float
                .floatToIntBits(other.getMz()))
        {
            return false;
        }
        if (
            Float.floatToIntBits(getIntensity()) != Float
                .floatToIntBits(other.getIntensity()))
        {
            return false;
        }
        if (getIonType() != other.getIonType())
        {
            return false;
        }
        if (getPosition() != other.getPosition())
        {
            return false;
        }
        if (getCharge() != other.getCharge())
        {
            return false;
        }
        if (getModified() != other.getModified())
        {
            return false;
        }
        if (Float.floatToIntBits(
            getModMass()) != Float.floatToIntBits(other.getModMass()))
        {
            return false;
        }
        // Unknown fields count as well, so two messages with the same known values but different
        // unparsed data are unequal.
        if (!unknownFields.equals(other.unknownFields))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // 0 means not yet computed, so a hash that really comes out as 0 is recomputed on every
        // call.
        if (memoizedHashCode != 0)
        {
            return memoizedHashCode;
        }
        // Seeded with the descriptor's hash, then each field adds its number times 37 and its
        // value times 53. Equal values in another message type therefore usually hash differently.
        int hash = 41;
        hash = 19 * hash + getDescriptor().hashCode();
        hash = 37 * hash + 1;
        hash = 53 * hash + Float.floatToIntBits(getMz());
        hash = 37 * hash + 2;
        hash = 53 * hash + Float.floatToIntBits(getIntensity());
        hash = 37 * hash + 3;
        hash = 53 * hash + getIonType();
        hash = 37 * hash + 4;
        hash = 53 * hash + getPosition();
        hash = 37 * hash + 5;
        hash = 53 * hash + getCharge();
        hash = 37 * hash + 6;
        hash = 53 * hash + Internal
                               .hashBoolean(getModified());
        hash = 37 * hash + 7;
        hash = 53 * hash + Float.floatToIntBits(
            getModMass());
        hash = 29 * hash + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * A builder made with a parent reports edits to that parent through onChanged, which is how
     * nested builders propagate changes.
     */
    protected Builder newBuilder(
        final GeneratedMessageV3.BuilderParent parent)
    {
        return new Builder(parent);
    }

    @Override
    protected Message.Builder newBuilderForType(
        final GeneratedMessageV3.BuilderParent parent)
    {
        return newBuilder(parent);
    }

    /**
     * ensureFieldAccessorsInitialized binds the reflective accessors to this class and Builder on
     * first use; reflective getField and setField calls go through this table.
     */
    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
        return RealTimeProto.fragmentFieldAccessorTable
                   .ensureFieldAccessorsInitialized(
                       Settings.class, Builder.class);
    }

    @Override
    public Builder newBuilderForType()
    {
        return newBuilder();
    }

    @Override
    public Parser<Settings> getParserForType()
    {
        return PARSER;
    }

    @Override
    public Settings getDefaultInstanceForType()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Mutable counterpart that stages field values and a presence mask and then produces Settings
     * messages; its setters return this so calls can be chained.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
        implements SettingsOrBuilder
    {
        /**
         * Bit n is set when field n+1 has been assigned, either by a setter or by parsing. Bit
         * 0x01 is mz and bit 0x40 is modMass.
         */
        private int bitField0;
        /**
         * Staged values. A value reaches a built message only if its bit in bitField0 is set.
         */
        private float mz;
        private float intensity;
        private int ionType;
        private int position;
        private int charge;
        private boolean modified;
        private float modMass;

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
        {
            return RealTimeProto.fragmentFieldAccessorTable
                       .ensureFieldAccessorsInitialized(
                           Settings.class, Builder.class);
        }

        // Construct using unnamed.Settings.newBuilder()
        private Builder()
        {

        }

        private Builder(
            final GeneratedMessageV3.BuilderParent parent)
        {
            super(parent);

        }

        @Override
        public Builder clear()
        {
            super.clear();
            // Clearing the mask together with the values puts the builder back in the same state
            // as a new one.
            bitField0 = 0;
            mz = 0.0F;
            intensity = 0.0F;
            ionType = 0;
            position = 0;
            charge = 0;
            modified = false;
            modMass = 0.0F;
            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType()
        {
            return RealTimeProto.fragmentDescriptor;
        }

        @Override
        public Settings getDefaultInstanceForType()
        {
            return Settings.getDefaultInstance();
        }

        @Override
        public Settings build()
        {
            // Message isInitialized always returns true here, so build never throws and behaves
            // like buildPartial.
            final Settings result = buildPartial();
            if (!result.isInitialized())
            {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public Settings buildPartial()
        {
            // Each call creates a new message, so the builder can keep being edited without
            // touching messages already built; with no bit set the copy is skipped and every field
            // keeps its default.
            final Settings result = new Settings(this);
            if (bitField0 != 0)
            {
                copyFields(result);
            }
            // Lets the base builder record that a message was built from its current state.
            onBuilt();
            return result;
        }

        private void copyFields(final Settings result)
        {
            // Copies only marked fields. For example after setMz(2.0F) and setCharge(1) the mask
            // is 0x11, so only mz and charge are copied and the rest keep the new message's
            // defaults.
            int from_bitField0 = bitField0;
            if ((from_bitField0 & 0x00000001) != 0)
            {
                result.mz = mz;
            }
            if ((from_bitField0 & 0x00000002) != 0)
            {
                result.intensity = intensity;
            }
            if ((from_bitField0 & 0x00000004) != 0)
            {
                result.ionType = ionType;
            }
            if ((from_bitField0 & 0x00000008) != 0)
            {
                result.position = position;
            }
            if ((from_bitField0 & 0x00000010) != 0)
            {
                result.charge = charge;
            }
            if ((from_bitField0 & 0x00000020) != 0)
            {
                result.modified = modified;
            }
            if ((from_bitField0 & 0x00000040) != 0)
            {
                result.modMass = modMass;
            }
        }

        /**
         * These overrides only narrow the superclass return type to Builder so that calls chain
         * without casts.
         */
        @Override
        public Builder clone()
        {
            return super.clone();
        }

        @Override
        public Builder setField(
            final Descriptors.FieldDescriptor field,
            final Object value)
        {
            return super.setField(field, value);
        }

        @Override
        public Builder clearField(
            final Descriptors.FieldDescriptor field)
        {
            return super.clearField(field);
        }

        @Override
        public Builder clearOneof(
            final Descriptors.OneofDescriptor oneof)
        {
            return super.clearOneof(oneof);
        }

        @Override
        public Builder setRepeatedField(
            final Descriptors.FieldDescriptor field,
            final int index,
            final Object value)
        {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public Builder addRepeatedField(
            final Descriptors.FieldDescriptor field,
            final Object value)
        {
            return super.addRepeatedField(field, value);
        }

        @Override
        public Builder mergeFrom(final Message other)
        {
            // Input of the same type takes the typed path; any other Message goes through the
            // superclass's descriptor-driven merge.
            if (other instanceof Settings)
            {
                return mergeFrom((Settings)other);
            }
            else
            {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(final Settings other)
        {
            // The identity check skips a merge with the default instance, which would change
            // nothing.
            if (other == Settings.getDefaultInstance())
            {
                return this;
            }
            // Only nonzero values overwrite, so a zero or false in other never clears a value
            // already set here. The float test uses != 0.0F, so -0.0F counts as zero in this
            // method.
            if (other.getMz() != 0.0F)
            {
                setMz(other.getMz());
            }
            if (other.getIntensity() != 0.0F)
            {
                setIntensity(other.getIntensity());
            }
            if (other.getIonType() != 0)
            {
                setIonType(other.getIonType());
            }
            if (other.getPosition() != 0)
            {
                setPosition(other.getPosition());
            }
            if (other.getCharge() != 0)
            {
                setCharge(other.getCharge());
            }
            if (other.getModified() != false)
            {
                setModified(other.getModified());
            }
            if (other.getModMass() != 0.0F)
            {
                setModMass(other.getModMass());
            }
            // Unknown fields are combined with the existing ones rather than replacing them, and
            // onChanged then notifies any parent builder.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized()
        {
            return true;
        }

        @Override
        public Builder mergeFrom(
            final CodedInputStream input,
            final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException
        {
            // A null registry is rejected before any bytes are read.
            if (extensionRegistry == null)
            {
                throw new NullPointerException();
            }
            try
            {
                boolean done = false;
                while (!done)
                {
                    // Each tag is (field number << 3) | wire type, and readTag returns 0 at end of
                    // input. For example 13 is field 1 with wire type 5 (fixed 32-bit), read as a
                    // float, and 24 is field 3 with wire type 0 (varint).
                    final int tag = input.readTag();
                    switch (tag)
                    {
                    case 0:
                        done = true;
                        break;
                    case 13:
                    {
                        mz = input.readFloat();
                        bitField0 |= 0x00000001;
                        break;
                    }
                    case 21:
                    {
                        intensity = input.readFloat();
                        bitField0 |= 0x00000002;
                        break;
                    }
                    case 24:
                    {
                        ionType = input.readInt32();
                        bitField0 |= 0x00000004;
                        break;
                    }
                    case 32:
                    {
                        this.position = input.readInt32();
                        bitField0 |= 0x00000008;
                        break;
                    }
                    case 40:
                    {
                        charge = input.readInt32();
                        bitField0 |= 0x00000010;
                        break;
                    }
                    case 48:
                    {
                        modified = input.readBool();
                        bitField0 |= 0x00000020;
                        break;
                    }
                    // 61 is field 7 with wire type 5: 7 << 3 = 56, plus 5.
                    case 61:
                    {
                        modMass = input.readFloat();
                        bitField0 |= 0x00000040;
                        break;
                    }
                    // Any other tag, including a known field number arriving with an unexpected
                    // wire type, is kept as an unknown field; parseUnknownField returns false on
                    // an end-group tag, which also ends the loop.
                    default:
                    {
                        if (!super.parseUnknownField(input, extensionRegistry, tag))
                        {
                            done = true;
                        }
                        break;
                    }
                    }
                }
            }
            catch (final InvalidProtocolBufferException e)
            {
                // Unwrapping rethrows an underlying I/O failure as the original IOException
                // instead of the protocol exception around it.
                throw e.unwrapIOException();
            }
            finally
            {
                // Runs even on failure, because fields read before the error are already stored
                // and marked.
                onChanged();
            }
            return this;
        }

        public Builder setMz(final float value)
        {

            mz = value;
            // Any assigned value, even 0, marks the field so that buildPartial copies it.
            bitField0 |= 0x00000001;
            onChanged();
            return this;
        }

        // The getters and clear methods are looked up by name by RealTimeProto's accessor table.
        public float getMz()
        {
            return mz;
        }

        public Builder clearMz()
        {
            // Unmarking the field leaves the message default in place at the next buildPartial.
            bitField0 &= ~0x00000001;
            mz = 0.0F;
            onChanged();
            return this;
        }

        public Builder setIntensity(final float value)
        {

            intensity = value;
            bitField0 |= 0x00000002;
            onChanged();
            return this;
        }

        public float getIntensity()
        {
            return intensity;
        }

        public Builder clearIntensity()
        {
            // The other clear methods follow the same pattern, each dropping its own bit: 0x02 for
            // intensity up to 0x40 for modMass.
            bitField0 &= ~0x00000002;
            intensity = 0.0F;
            onChanged();
            return this;
        }

        public Builder setIonType(final int value)
        {

            ionType = value;
            bitField0 |= 0x00000004;
            onChanged();
            return this;
        }

        public int getIonType()
        {
            return ionType;
        }

        public Builder clearIonType()
        {
            bitField0 &= ~0x00000004;
            ionType = 0;
            onChanged();
            return this;
        }

        public Builder setPosition(final int value)
        {

            this.position = value;
            bitField0 |= 0x00000008;
            onChanged();
            return this;
        }

        public int getPosition()
        {
            return position;
        }

        public Builder clearPosition()
        {
            bitField0 &= ~0x00000008;
            position = 0;
            onChanged();
            return this;
        }

        public Builder setCharge(final int value)
        {

            charge = value;
            bitField0 |= 0x00000010;
            onChanged();
            return this;
        }

        public int getCharge()
        {
            return charge;
        }

        public Builder clearCharge()
        {
            bitField0 &= ~0x00000010;
            charge = 0;
            onChanged();
            return this;
        }

        public Builder setModified(final boolean value)
        {

            modified = value;
            // Marks the field even for false, although the message writes nothing for false.
            bitField0 |= 0x00000020;
            onChanged();
            return this;
        }

        public boolean getModified()
        {
            return modified;
        }

        public Builder clearModified()
        {
            bitField0 &= ~0x00000020;
            modified = false;
            onChanged();
            return this;
        }

        public Builder setModMass(final float value)
        {

            modMass = value;
            bitField0 |= 0x00000040;
            onChanged();
            return this;
        }

        public float getModMass()
        {
            return modMass;
        }

        public Builder clearModMass()
        {
            bitField0 &= ~0x00000040;
            modMass = 0.0F;
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(
            final UnknownFieldSet unknownFields)
        {
            // Replaces, rather than merges, the unknown fields that will go into messages built
            // later.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields)
        {
            // Adds to any unknown fields already held; mergeFrom(Settings) relies on this so
            // unknown data from both sides is kept.
            return super.mergeUnknownFields(unknownFields);
        }
    }
}
