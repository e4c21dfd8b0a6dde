// Stand-in for the data server that the gRPC data-access API (ms-api) talks to, a separate program
// that can't be had here. It serves ISourceFactory Open and Close and ISvcMsFramesIndexed
// FramesCount and GetFramesByIndex, on the loopback address, for one mzML file at a time, read
// through the umich.ms stand-in. Each scan is one frame (index = position in the file, frame_index_hi
// inclusive): its m/z as little-endian doubles, its intensities as little-endian floats, and,
// when asked for, its MS level and time. Other calls and the request options are not served.
package apiserver;

import com.google.protobuf.ByteString;
import com.norterix.batmass.io.ms.api.ByteOrder;
import com.norterix.batmass.io.ms.api.CloseRequest;
import com.norterix.batmass.io.ms.api.CloseResponse;
import com.norterix.batmass.io.ms.api.DataType;
import com.norterix.batmass.io.ms.api.ErrorStatus;
import com.norterix.batmass.io.ms.api.FramesCountRequest;
import com.norterix.batmass.io.ms.api.FramesCountResponse;
import com.norterix.batmass.io.ms.api.GetFramesByIndexRequest;
import com.norterix.batmass.io.ms.api.GetFramesResponse;
import com.norterix.batmass.io.ms.api.ISourceFactoryGrpc;
import com.norterix.batmass.io.ms.api.ISvcMsFramesIndexedGrpc;
import com.norterix.batmass.io.ms.api.MsFrame;
import com.norterix.batmass.io.ms.api.MsFrameData;
import com.norterix.batmass.io.ms.api.MsFrameMetaStandard;
import com.norterix.batmass.io.ms.api.OpenRequest;
import com.norterix.batmass.io.ms.api.OpenResponse;
import com.norterix.batmass.io.ms.api.SourceDescription;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import umich.ms.datatypes.scan.IScan;
import umich.ms.fileio.filetypes.mzml.MZMLFile;

public class ApiServer {
  /** The scans of the open source; empty when none is open. */
  private volatile List<? extends IScan> scans = List.of();

  /** Arguments: port. Serves until killed. */
  public static void main(String[] args) throws IOException, InterruptedException {
    Server server = start(Integer.parseInt(args[0]));
    System.out.println("serving on 127.0.0.1:" + server.getPort());
    server.awaitTermination();
  }

  /** Starts serving on 127.0.0.1; port 0 takes a free port. */
  public static Server start(int port) throws IOException {
    ApiServer source = new ApiServer();
    return NettyServerBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .addService(source.new SourceFactory()).addService(source.new FramesIndexed())
        .build().start();
  }

  class SourceFactory extends ISourceFactoryGrpc.ISourceFactoryImplBase {
    @Override
    public void open(OpenRequest request, StreamObserver<OpenResponse> out) {
      OpenResponse.Builder response = OpenResponse.newBuilder().setRequest(request);
      try {
        scans = new MZMLFile(request.getLocation()).parse();
        response.addSources(SourceDescription.newBuilder()
            .setSourceType(SourceDescription.SourceType.MassSpecSource)
            .setDescription(request.getLocation()));
      } catch (Exception e) {
        response.setError(ErrorStatus.newBuilder().setIsError(true).setMessage(e.toString()));
      }
      out.onNext(response.build());
      out.onCompleted();
    }

    @Override
    public void close(CloseRequest request, StreamObserver<CloseResponse> out) {
      scans = List.of();
      out.onNext(CloseResponse.getDefaultInstance());
      out.onCompleted();
    }
  }

  class FramesIndexed extends ISvcMsFramesIndexedGrpc.ISvcMsFramesIndexedImplBase {
    @Override
    public void framesCount(FramesCountRequest request, StreamObserver<FramesCountResponse> out) {
      out.onNext(FramesCountResponse.newBuilder().setFramesCount(scans.size()).build());
      out.onCompleted();
    }

    @Override
    public void getFramesByIndex(GetFramesByIndexRequest request,
        StreamObserver<GetFramesResponse> out) {
      GetFramesResponse.Builder response = GetFramesResponse.newBuilder();
      for (IScan scan : scans.subList(request.getFrameIndexLo(), request.getFrameIndexHi() + 1)) {
        MsFrame.Builder frame = response.addFramesBuilder();
        if (request.getIncludeData()) {
          frame.setData(data(scan.fetchSpectrum().getMZs(), scan.fetchSpectrum().getIntensities()));
        }
        if (request.getIncludeMetaStandard()) {
          frame.setMetaStandard(MsFrameMetaStandard.newBuilder()
              .setTimeInSeconds(scan.getRt() * 60).setMsLevel(scan.getMsLevel()));
        }
      }
      out.onNext(response.build());
      out.onCompleted();
    }
  }

  /** Packs one spectrum: masses as doubles, intensities as floats, little-endian. */
  static MsFrameData data(double[] mzs, double[] intensities) {
    ByteBuffer masses = ByteBuffer.allocate(mzs.length * 8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    ByteBuffer ints = ByteBuffer.allocate(intensities.length * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < mzs.length; i++) {
      masses.putDouble(mzs[i]);
      ints.putFloat((float) intensities[i]);
    }
    return MsFrameData.newBuilder().setCountSpectra(1).addSpectraLengths(mzs.length)
        .setMasses(ByteString.copyFrom(masses.array())).setMassesDataType(DataType.DOUBLE)
        .setIntensities(ByteString.copyFrom(ints.array())).setIntensitiesDataType(DataType.FLOAT)
        .setByteOrder(ByteOrder.LE).build();
  }
}
