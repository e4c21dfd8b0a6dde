/*
 * Describes the RealTimeServer gRPC service and binds a server implementation to it: one
 * bidirectional streaming method (RealTimeSearcherAsync) and one unary method
 * (RealTimeSearcherSync), both taking Telemetry and answering with ResultReply. Method and service
 * descriptors are built lazily, once, under double-checked locking on the class and then shared by
 * every caller. bindService2 pairs each method descriptor with a MethodHandlers instance whose
 * numeric id selects which AsyncService method it calls. The descriptor suppliers expose the
 * protobuf schema from RealTimeProto.getDescriptor(), looked up by the service name
 * "RealTimeServer" and by method name.
 */
package unnamed;

import com.google.protobuf.Descriptors;

import io.grpc.BindableService;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import io.grpc.stub.annotations.GrpcGenerated;
import io.grpc.stub.annotations.RpcMethod;

@GrpcGenerated
public final class RealTimeServerGrpc {

    /**
     * Volatile, so a thread that reads a non-null value on the unlocked fast path also sees the
     * fully built descriptor behind it.
     */
    private static volatile MethodDescriptor<Telemetry, ResultReply> realTimeSearcherAsyncMethod;
    private static volatile MethodDescriptor<Telemetry, ResultReply> realTimeSearcherSyncMethod;
    /**
     * Built from the two method getters, so building it also forces both method descriptors to
     * exist.
     */
    private static volatile ServiceDescriptor serviceDescriptor;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private RealTimeServerGrpc() {
    }

    /**
     * The annotation's method type must agree with the setType call below; both say
     * BIDI_STREAMING.
     */
    @RpcMethod(
        fullMethodName = "edu.umich.andykong.msfragger.realtimesearch.RealTimeServer/RealTimeSearcherAsync",
        requestType = Telemetry.class,
        responseType = ResultReply.class,
        methodType = MethodDescriptor.MethodType.BIDI_STREAMING
    )
    public static MethodDescriptor<Telemetry, ResultReply> getRealTimeSearcherAsyncMethod() {
        MethodDescriptor getRealTimeSearcherAsyncMethod;
        // The fast path reads the field once into a local and returns it without locking once it
        // has been built.
        if ((getRealTimeSearcherAsyncMethod = realTimeSearcherAsyncMethod) == null) {
            synchronized (RealTimeServerGrpc.class) {
                // The field is checked again under the lock because another thread may have built
                // the descriptor while this one waited; without the recheck two distinct instances
                // could be handed out.
                if ((getRealTimeSearcherAsyncMethod = realTimeSearcherAsyncMethod) == null) {
                    realTimeSearcherAsyncMethod = getRealTimeSearcherAsyncMethod =
                        MethodDescriptor.<Telemetry, ResultReply>newBuilder()
                            .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
                            .setFullMethodName(
                                MethodDescriptor.generateFullMethodName(
                                    "edu.umich.andykong.msfragger.realtimesearch.RealTimeServer",
                                    "RealTimeSearcherAsync"))
                            .setSampledToLocalTracing(true)
                            .setRequestMarshaller(ProtoUtils.marshaller(Telemetry.getDefaultInstance()))
                            .setResponseMarshaller(ProtoUtils.marshaller(ResultReply.getDefaultInstance()))
                            .setSchemaDescriptor(
                                new RealTimeServerGrpc.MethodDescriptorSupplier("RealTimeSearcherAsync"))
                            .build();
                }
            }
        }

        return getRealTimeSearcherAsyncMethod;
    }

    /**
     * The same lazy pattern as the async getter, but with the UNARY call type, which bindService2
     * wires to asyncUnaryCall.
     */
    @RpcMethod(
        fullMethodName = "edu.umich.andykong.msfragger.realtimesearch.RealTimeServer/RealTimeSearcherSync",
        requestType = Telemetry.class,
        responseType = ResultReply.class,
        methodType = MethodDescriptor.MethodType.UNARY
    )
    public static MethodDescriptor<Telemetry, ResultReply> getRealTimeSearcherSyncMethod() {
        MethodDescriptor getRealTimeSearcherSyncMethod;
        if ((getRealTimeSearcherSyncMethod = realTimeSearcherSyncMethod) == null) {
            synchronized (RealTimeServerGrpc.class) {
                if ((getRealTimeSearcherSyncMethod = realTimeSearcherSyncMethod) == null) {
                    realTimeSearcherSyncMethod = getRealTimeSearcherSyncMethod =
                        MethodDescriptor.<Telemetry, ResultReply>newBuilder()
                            .setType(MethodDescriptor.MethodType.UNARY)
                            .setFullMethodName(
                                MethodDescriptor.generateFullMethodName(
                                    "edu.umich.andykong.msfragger.realtimesearch.RealTimeServer",
                                    "RealTimeSearcherSync"))
                            .setSampledToLocalTracing(true)
                            .setRequestMarshaller(ProtoUtils.marshaller(Telemetry.getDefaultInstance()))
                            .setResponseMarshaller(ProtoUtils.marshaller(ResultReply.getDefaultInstance()))
                            .setSchemaDescriptor(
                                new RealTimeServerGrpc.MethodDescriptorSupplier("RealTimeSearcherSync"))
                            .build();
                }
            }
        }

        return getRealTimeSearcherSyncMethod;
    }

    /**
     * The handler ids must match the switch cases in MethodHandlers: 1 is the streaming invoke and
     * 0 is the unary invoke. A swapped id would end in an AssertionError on the first call.
     */
    public static final ServerServiceDefinition bindService2(RealTimeServerGrpc.AsyncService service) {
        return ServerServiceDefinition.builder(getServiceDescriptor2())
            .addMethod(
                getRealTimeSearcherAsyncMethod(),
                ServerCalls.asyncBidiStreamingCall(
                    new RealTimeServerGrpc.MethodHandlers<>(service, 1)))
            .addMethod(
                getRealTimeSearcherSyncMethod(),
                ServerCalls.asyncUnaryCall(
                    new RealTimeServerGrpc.MethodHandlers<>(service, 0)))
            .build();
    }

    /**
     * Both method getters run inside this lock; this is safe because the same thread can enter a
     * monitor it already holds.
     */
    public static ServiceDescriptor getServiceDescriptor2() {
        ServiceDescriptor getServiceDescriptor;
        if ((getServiceDescriptor = serviceDescriptor) == null) {
            synchronized (RealTimeServerGrpc.class) {
                if ((getServiceDescriptor = serviceDescriptor) == null) {
                    serviceDescriptor = getServiceDescriptor =
                        ServiceDescriptor.newBuilder("edu.umich.andykong.msfragger.realtimesearch.RealTimeServer")
                            .setSchemaDescriptor(new RealTimeServerGrpc.FileDescriptorSupplier())
                            .addMethod(getRealTimeSearcherAsyncMethod())
                            .addMethod(getRealTimeSearcherSyncMethod())
                            .build();
                }
            }
        }

        return getServiceDescriptor;
    }

    /**
     * Each default reports the call as unimplemented to the client; an implementation overrides
     * only the methods it serves.
     */
    public interface AsyncService {
        default StreamObserver<Telemetry> realTimeSearcherAsync(StreamObserver<ResultReply> responseObserver) {
            return ServerCalls.asyncUnimplementedStreamingCall(
                RealTimeServerGrpc.getRealTimeSearcherAsyncMethod(), responseObserver);
        }

        default void realTimeSearcherSync(Telemetry request, StreamObserver<ResultReply> responseObserver) {
            ServerCalls.asyncUnimplementedUnaryCall(
                RealTimeServerGrpc.getRealTimeSearcherSyncMethod(), responseObserver);
        }
    }

    /**
     * bindService is final, so every subclass is registered through bindService2 with the fixed id
     * wiring.
     */
    public abstract static class RealTimeServerImplBase implements BindableService, RealTimeServerGrpc.AsyncService {
        public RealTimeServerImplBase() {
        }

        @Override
        public final ServerServiceDefinition bindService() {
            return RealTimeServerGrpc.bindService2(this);
        }
    }

    /**
     * One class covers all four call shapes; gRPC calls only the invoke overload that matches the
     * wrapper chosen in bindService2, so the unary and streaming overloads each need only their
     * own id.
     */
    private static final class MethodHandlers<Req, Resp> implements
                                                        ServerCalls.UnaryMethod<Req, Resp>,
                                                        ServerCalls.ServerStreamingMethod<Req, Resp>,
                                                        ServerCalls.ClientStreamingMethod<Req, Resp>,
                                                        ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final RealTimeServerGrpc.AsyncService service;
        private final int methodId;

        MethodHandlers(RealTimeServerGrpc.AsyncService service, int methodId) {
            this.service = service;
            this.methodId = methodId;
        }

        @Override
        public void invoke(Req request, StreamObserver<Resp> responseObserver) {
            // Only id 0 reaches this overload, because only the unary method is wrapped with
            // asyncUnaryCall.
            switch (this.methodId) {
                case 0:
                    ((RealTimeServerGrpc.AsyncService)this.service)
                        .realTimeSearcherSync((Telemetry)request, (StreamObserver<ResultReply>) responseObserver);
                    return;
                default:
                    // Reached only if an id is paired with the wrong call shape in bindService2.
                    throw new AssertionError();
            }
        }

        @Override
        public StreamObserver<Req> invoke(StreamObserver<Resp> responseObserver) {
            switch (this.methodId) {
                case 1:
                    // The returned observer receives the client's inbound messages for this
                    // stream.
                    return (StreamObserver<Req>)((RealTimeServerGrpc.AsyncService)this.service)
                    .realTimeSearcherAsync((StreamObserver<ResultReply>) responseObserver);
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Exposes the protobuf schema for reflection-style lookups; both suppliers share the file and
     * service lookups.
     */
    private abstract static class BaseDescriptorSupplier implements ProtoFileDescriptorSupplier,
                                                                    ProtoServiceDescriptorSupplier {
        BaseDescriptorSupplier() {
        }

        @Override
        public Descriptors.FileDescriptor getFileDescriptor() {
            return RealTimeProto.getDescriptor();
        }

        @Override
        public Descriptors.ServiceDescriptor getServiceDescriptor() {
            // Depends on the file descriptor declaring a service named "RealTimeServer";
            // findServiceByName yields null when no such service exists.
            return this.getFileDescriptor().findServiceByName("RealTimeServer");
        }
    }

    private static final class FileDescriptorSupplier
        extends RealTimeServerGrpc.BaseDescriptorSupplier {
        FileDescriptorSupplier() {
        }
    }

    /**
     * Carries the method name so that getMethodDescriptor can find its own method in the service.
     */
    private static final class MethodDescriptorSupplier
        extends RealTimeServerGrpc.BaseDescriptorSupplier
        implements ProtoMethodDescriptorSupplier {
        private final String methodName;

        MethodDescriptorSupplier(String methodName) {
            this.methodName = methodName;
        }

        @Override
        public Descriptors.MethodDescriptor getMethodDescriptor() {
            // The name passed to the constructor must match a method name in the service, as the
            // two getters above supply.
            return this.getServiceDescriptor().findMethodByName(this.methodName);
        }
    }
}
