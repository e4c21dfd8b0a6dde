/*
 * Opens the source named by args[2] on the gRPC server at host args[0], port args[1], then prints
 * its frame count and up to its first three frames (MS level, time, masses, intensities). Both
 * service stubs share one channel, and the frame calls act on whatever source the open call left
 * open on the server. values() decodes each packed array using the data type and byte order that
 * the frame itself declares.
 */
package com.norterix.batmass.io.ms.api.example;

import com.google.protobuf.ByteString;
import com.norterix.batmass.io.ms.api.ByteOrder;
import com.norterix.batmass.io.ms.api.CloseRequest;
import com.norterix.batmass.io.ms.api.DataType;
import com.norterix.batmass.io.ms.api.FramesCountRequest;
import com.norterix.batmass.io.ms.api.GetFramesByIndexRequest;
import com.norterix.batmass.io.ms.api.ISourceFactoryGrpc;
import com.norterix.batmass.io.ms.api.ISvcMsFramesIndexedGrpc;
import com.norterix.batmass.io.ms.api.MsFrame;
import com.norterix.batmass.io.ms.api.MsFrameData;
import com.norterix.batmass.io.ms.api.OpenRequest;
import com.norterix.batmass.io.ms.api.OpenResponse;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Example client: opens a source on a data server, prints its frame count and its first three
 * frames, and closes it. Arguments: host, port, source path (as the server sees it).
 */
public class ReadFrames {

  public static void main(String[] args) throws InterruptedException {
    ManagedChannel channel = ManagedChannelBuilder
        .forAddress(args[0], Integer.parseInt(args[1])).usePlaintext().build();
    try {
      ISourceFactoryGrpc.ISourceFactoryBlockingStub factory = ISourceFactoryGrpc.newBlockingStub(channel);
      OpenResponse opened = factory.open(OpenRequest.newBuilder().setLocation(args[2]).build());
      // A failed open comes back as a normal response with its error flag set, not as an
      // exception, so it has to be checked here.
      if (opened.getError().getIsError()) {
        System.err.println("open failed: " + opened.getError().getMessage());
        return;
      }
      ISvcMsFramesIndexedGrpc.ISvcMsFramesIndexedBlockingStub frames =
          ISvcMsFramesIndexedGrpc.newBlockingStub(channel);
      int count = frames.framesCount(FramesCountRequest.getDefaultInstance()).getFramesCount();
      System.out.println("frames: " + count);
      // frame_index_hi is inclusive: with 10 frames this asks for 0..2, and with 2 frames for
      // 0..1.
      GetFramesByIndexRequest request = GetFramesByIndexRequest.newBuilder()
          .setFrameIndexLo(0).setFrameIndexHi(Math.min(count, 3) - 1)
          .setIncludeData(true).setIncludeMetaStandard(true).build();
      int index = 0;
      for (MsFrame frame : frames.getFramesByIndex(request).getFramesList()) {
        MsFrameData data = frame.getData();
        System.out.printf("frame %d: MS%d at %.2f s%n  masses %s%n  intensities %s%n", index++,
            frame.getMetaStandard().getMsLevel(), frame.getMetaStandard().getTimeInSeconds(),
            Arrays.toString(values(data.getMasses(), data.getMassesDataType(), data.getByteOrder())),
            Arrays.toString(values(data.getIntensities(), data.getIntensitiesDataType(), data.getByteOrder())));
      }
      // Reached only when open succeeded and every call returned; the finally block still shuts
      // the channel.
      factory.close(CloseRequest.getDefaultInstance());
    } finally {
      channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }
  }

  /** Unpacks a packed array of the given data type and byte order. */
  static double[] values(ByteString packed, DataType type, ByteOrder order) {
    ByteBuffer buf = packed.asReadOnlyByteBuffer().order(order == ByteOrder.BE
        ? java.nio.ByteOrder.BIG_ENDIAN : java.nio.ByteOrder.LITTLE_ENDIAN);
    // Element width is 8 bytes for DOUBLE and 4 for any other type, so 24 bytes of DOUBLE give 3
    // values; leftover bytes that do not fill an element are not read.
    double[] values = new double[buf.remaining() / (type == DataType.DOUBLE ? 8 : 4)];
    for (int i = 0; i < values.length; i++) {
      values[i] = type == DataType.DOUBLE ? buf.getDouble() : type == DataType.FLOAT ? buf.getFloat() : buf.getInt();
    }
    return values;
  }
}
