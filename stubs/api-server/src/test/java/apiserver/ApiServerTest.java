/*
 * Runs the server on a free loopback port, opens the three-scan mzML test resource, expects three
 * frames and checks the decoded peaks and metadata of frame 1. A second test compares the
 * checked-in descriptor set with the one built into the Java classes, after clearing json names at
 * every nesting level.
 */
package apiserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.norterix.batmass.io.ms.api.BatmassIoMsApi;
import com.norterix.batmass.io.ms.api.ByteOrder;
import com.norterix.batmass.io.ms.api.DataType;
import com.norterix.batmass.io.ms.api.FramesCountRequest;
import com.norterix.batmass.io.ms.api.GetFramesByIndexRequest;
import com.norterix.batmass.io.ms.api.ISourceFactoryGrpc;
import com.norterix.batmass.io.ms.api.ISvcMsFramesIndexedGrpc;
import com.norterix.batmass.io.ms.api.MsFrame;
import com.norterix.batmass.io.ms.api.MsFrameData;
import com.norterix.batmass.io.ms.api.OpenRequest;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class ApiServerTest {

  @Test
  void frameFetchedByIndexCarriesThatScansPeaks() throws Exception {
    Server server = ApiServer.start(0);
    ManagedChannel channel = ManagedChannelBuilder
        .forAddress("127.0.0.1", server.getPort()).usePlaintext().build();
    try {
      String mzml = Path.of(getClass().getResource("/three-scans.mzML").toURI()).toString();
      assertFalse(ISourceFactoryGrpc.newBlockingStub(channel)
          .open(OpenRequest.newBuilder().setLocation(mzml).build()).getError().getIsError());
      ISvcMsFramesIndexedGrpc.ISvcMsFramesIndexedBlockingStub frames =
          ISvcMsFramesIndexedGrpc.newBlockingStub(channel);
      assertEquals(3, frames.framesCount(FramesCountRequest.getDefaultInstance()).getFramesCount());
      List<MsFrame> got = frames.getFramesByIndex(GetFramesByIndexRequest.newBuilder()
          .setFrameIndexLo(1).setFrameIndexHi(1).setIncludeData(true).setIncludeMetaStandard(true)
          .build()).getFramesList();
      assertEquals(1, got.size());
      MsFrameData data = got.get(0).getData();
      assertArrayEquals(new double[] {147.0625, 244.5, 361.25},
          decode(data.getMasses(), data.getMassesDataType(), data.getByteOrder()));
      assertArrayEquals(new double[] {500.5, 1250.0, 75.25},
          decode(data.getIntensities(), data.getIntensitiesDataType(), data.getByteOrder()));
      assertEquals("time_in_seconds: 33.0\nms_level: 2\n", got.get(0).getMetaStandard().toString());
    } finally {
      channel.shutdownNow();
      server.shutdownNow();
    }
  }

  @Test
  void checkedInDescriptorIsTheSchemas() throws Exception {
    FileDescriptorProto.Builder schema;
    try (InputStream in = BatmassIoMsApi.class.getResourceAsStream("/batmass_io_ms_api.desc")) {
      schema = FileDescriptorSet.parseFrom(in).getFile(0).toBuilder();
    }
    // protoc leaves the json names out of the descriptor it puts in Java classes
    schema.getMessageTypeBuilderList().forEach(ApiServerTest::dropJsonNames);
    assertEquals(schema.build(), BatmassIoMsApi.getDescriptor().toProto());
  }

  private static void dropJsonNames(DescriptorProto.Builder message) {
    message.getFieldBuilderList().forEach(FieldDescriptorProto.Builder::clearJsonName);
    message.getNestedTypeBuilderList().forEach(ApiServerTest::dropJsonNames);
  }

  private static double[] decode(ByteString packed, DataType type, ByteOrder order) {
    ByteBuffer buf = packed.asReadOnlyByteBuffer().order(order == ByteOrder.BE
        ? java.nio.ByteOrder.BIG_ENDIAN : java.nio.ByteOrder.LITTLE_ENDIAN);
    double[] values = new double[packed.size() / (type == DataType.DOUBLE ? 8 : 4)];
    for (int i = 0; i < values.length; i++) {
      values[i] = type == DataType.DOUBLE ? buf.getDouble() : type == DataType.FLOAT ? buf.getFloat() : buf.getInt();
    }
    return values;
  }
}
