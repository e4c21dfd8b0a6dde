/*
 * Protocol-buffer message for the reply to one scan, with status (field 1), scanNum (field 2) and
 * a repeated list of SensorReading hits (field 3) in the proto3 wire format. Instances are
 * immutable. They come from Builder, whose buildPartial copies its fields in, or from PARSER,
 * which runs Builder.mergeFrom over the bytes. writeTo and getSerializedSize apply the same skip
 * rules, because the size is memoized and used as the length prefix when the message is embedded.
 * The descriptor and accessor table come from RealTimeProto.
 */
package unnamed;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The reply to one scan: its status (0 with hits, 2 without a candidate), its scan number and
 * the ranked hits.
 */
public final class ResultReply extends GeneratedMessageV3 {
  // Use ResultReply.newBuilder() to construct.
  private ResultReply(GeneratedMessageV3.Builder<?> builder) {
    // The superclass carries the builder's unknown fields into the message.
    super(builder);
  }
  /**
   * Used only for DEFAULT_INSTANCE and newInstance; the fields stay at 0, 0 and an empty list.
   */
  private ResultReply() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ResultReply();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return RealTimeProto.resultReplyDescriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Initialised on first use and shared with Builder; it binds the descriptor's fields to the
    // accessors below by name.
    return RealTimeProto.resultReplyFieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ResultReply.class, Builder.class);
  }

  private int status_;
  private int scanNum_;
  /**
   * Replaced by the builder's list in buildPartial; never null.
   */
  private List<SensorReading> hits_ = Collections.emptyList();

  public int getStatus() {
    return status_;
  }
  public int getScanNum() {
    return scanNum_;
  }
  public List<SensorReading> getHitsList() {
    return hits_;
  }
  public int getHitsCount() {
    return hits_.size();
  }
  public SensorReading getHits(int index) {
    return hits_.get(index);
  }

  /**
   * The message has no required fields.
   */
  @Override
  public final boolean isInitialized() {
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Proto3 defaults are not written: a status or scan number of 0 costs no bytes and parses back
    // as 0.
    if (status_ != 0) {
      output.writeInt32(1, status_);
    }
    if (scanNum_ != 0) {
      output.writeInt32(2, scanNum_);
    }
    for (SensorReading hit : hits_) {
      output.writeMessage(3, hit);
    }
    // Fields parsed under unknown tags are written back, so a parse-and-write round trip keeps
    // them.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed. Example: status 2, scan 150 and no hits give 2 + 3 = 5 bytes,
    // since 150 needs a two-byte varint.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (status_ != 0) {
      size += CodedOutputStream.computeInt32Size(1, status_);
    }
    if (scanNum_ != 0) {
      size += CodedOutputStream.computeInt32Size(2, scanNum_);
    }
    for (SensorReading hit : hits_) {
      size += CodedOutputStream.computeMessageSize(3, hit);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance hands out an empty Builder, so every new builder starts from defaults.
    return DEFAULT_INSTANCE.toBuilder();
  }
  @Override
  public Builder toBuilder() {
    // Any other message is copied in through the generic message merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports its changes to it; this is used when the message is edited
    // inside another builder.
    return new Builder(parent);
  }

  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> {
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RealTimeProto.resultReplyFieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ResultReply.class, Builder.class);
    }

    // Construct using ResultReply.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }

    private int status_;
    private int scanNum_;
    /**
     * Starts empty and immutable. The parent link lets edits to nested hit builders mark this
     * builder as changed.
     */
    private final RepeatedFieldBuilderV3<SensorReading, SensorReading.Builder, MessageOrBuilder>
        hitsBuilder_ = new RepeatedFieldBuilderV3<>(
            Collections.emptyList(), false, getParentForChildren(), isClean());

    @Override
    public Builder clear() {
      // super.clear also drops the unknown fields.
      super.clear();
      status_ = 0;
      scanNum_ = 0;
      hitsBuilder_.clear();
      return this;
    }

    @Override
    public ResultReply getDefaultInstanceForType() {
      return ResultReply.getDefaultInstance();
    }

    @Override
    public ResultReply build() {
      ResultReply result = buildPartial();
      // isInitialized always returns true, so this never throws.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ResultReply buildPartial() {
      ResultReply result = new ResultReply(this);
      result.status_ = status_;
      result.scanNum_ = scanNum_;
      result.hits_ = hitsBuilder_.build();
      // Marks the builder clean, so the next change notifies the parent again.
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
          int tag = input.readTag();
          // A tag is the field number shifted left by 3, ORed with the wire type. 8 is field 1 as
          // a varint, 16 is field 2 as a varint and 26 is field 3 length-delimited.
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8:
              status_ = input.readInt32();
              break;
            case 16:
              scanNum_ = input.readInt32();
              break;
            case 26:
              // Each occurrence appends one hit, so hits accumulate in wire order.
              hitsBuilder_.addMessage(
                  input.readMessage(SensorReading.parser(), extensionRegistry));
              break;
            default:
              // parseUnknownField returns false only for an end-group tag, which ends this
              // message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // A wrapped I/O failure is rethrown as the original IOException.
        throw e.unwrapIOException();
      } finally {
        // This runs even after a failure, so a parent builder sees a partial merge as a change.
        onChanged();
      }
      return this;
    }

    // The getters, setters and clear methods of every field are looked up by name by
    // RealTimeProto's accessor table.
    public int getStatus() {
      return status_;
    }
    public Builder setStatus(int value) {
      // onChanged notifies a parent builder, if there is one.
      status_ = value;
      onChanged();
      return this;
    }
    public Builder clearStatus() {
      // Clearing sets 0, the value writeTo skips.
      return setStatus(0);
    }

    public int getScanNum() {
      return scanNum_;
    }
    public Builder setScanNum(int value) {
      scanNum_ = value;
      onChanged();
      return this;
    }
    public Builder clearScanNum() {
      return setScanNum(0);
    }

    public List<SensorReading> getHitsList() {
      return hitsBuilder_.getMessageList();
    }
    public int getHitsCount() {
      return hitsBuilder_.getCount();
    }
    public SensorReading getHits(int index) {
      return hitsBuilder_.getMessage(index);
    }
    public SensorReading.Builder getHitsBuilder(int index) {
      return hitsBuilder_.getBuilder(index);
    }
    public Builder setHits(int index, SensorReading value) {
      hitsBuilder_.setMessage(index, value);
      return this;
    }
    public Builder addHits(SensorReading value) {
      hitsBuilder_.addMessage(value);
      return this;
    }
    public Builder clearHits() {
      hitsBuilder_.clear();
      return this;
    }
  }

  /**
   * Created once at class load with all defaults; newBuilder and getDefaultInstance share it.
   */
  private static final ResultReply DEFAULT_INSTANCE = new ResultReply();

  public static ResultReply getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ResultReply>
      PARSER = new AbstractParser<ResultReply>() {
    // On failure the thrown exception carries what was parsed so far.
    @Override
    public ResultReply parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partial message is attached, so callers can see what was read before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is enough here, because the message has no required fields.
      return builder.buildPartial();
    }
  };

  @Override
  public Parser<ResultReply> getParserForType() {
    return PARSER;
  }

  @Override
  public ResultReply getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
