/*
 * Client and server bindings for a gRPC service with three unary calls: a frame count, a frame
 * fetch by index, and a query for supported options. Each call's MethodDescriptor is built lazily
 * once and cached in a volatile static field. The stubs, the server base class and the service
 * descriptor all fetch descriptors through the same getters, so they share those instances.
 * Clients pick an async, blocking or future stub over a Channel. On the server, bindService routes
 * each call through a MethodHandlers instance, keyed by an integer id, back to the overridable
 * methods of an ISvcMsFramesIndexedImplBase subclass.
 */
package com.norterix.batmass.io.ms.api;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

// Indexed frames.
public final class ISvcMsFramesIndexedGrpc {

  /**
   * The class holds only static members and nested types, so it is never instantiated.
   */
  private ISvcMsFramesIndexedGrpc() {}

  /**
   * Used by the RpcMethod annotations and the service descriptor, while the method builders repeat
   * the same text as a literal, so a rename has to touch both places.
   */
  public static final String SERVICE_NAME = "com.norterix.batmass.io.ms.api.ISvcMsFramesIndexed";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<FramesCountRequest,
      FramesCountResponse> getFramesCountMethod;

  /**
   * Returns the shared FramesCount descriptor, building it on first use with double-checked
   * locking, so concurrent first callers still get one instance.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "FramesCount",
      requestType = FramesCountRequest.class,
      responseType = FramesCountResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<FramesCountRequest,
      FramesCountResponse> getFramesCountMethod() {
    // Working through a local copy means the volatile field is read once on the fast path instead
    // of twice.
    io.grpc.MethodDescriptor<FramesCountRequest, FramesCountResponse> getFramesCountMethod;
    // Fast path: once the field is set, no lock is taken.
    if ((getFramesCountMethod = ISvcMsFramesIndexedGrpc.getFramesCountMethod) == null) {
      synchronized (ISvcMsFramesIndexedGrpc.class) {
        // The field is checked again under the lock because another thread may have built the
        // descriptor between the first check and acquiring the lock.
        if ((getFramesCountMethod = ISvcMsFramesIndexedGrpc.getFramesCountMethod) == null) {
          // The builder finishes before the volatile write, so other threads never see a partly
          // built descriptor; the request and response marshallers parse bytes with the protobuf
          // default instances.
          ISvcMsFramesIndexedGrpc.getFramesCountMethod = getFramesCountMethod = 
              io.grpc.MethodDescriptor.<FramesCountRequest, FramesCountResponse>newBuilder()
                  .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
                  .setFullMethodName(generateFullMethodName(
                      "com.norterix.batmass.io.ms.api.ISvcMsFramesIndexed", "FramesCount"))
                  .setSampledToLocalTracing(true)
                  .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                      FramesCountRequest.getDefaultInstance()))
                  .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                      FramesCountResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ISvcMsFramesIndexedMethodDescriptorSupplier("FramesCount"))
                  .build();
        }
      }
    }
    return getFramesCountMethod;
  }

  /**
   * Cached descriptor for GetFramesByIndex; note that its response type is GetFramesResponse, not
   * a type named after the call.
   */
  private static volatile io.grpc.MethodDescriptor<GetFramesByIndexRequest,
      GetFramesResponse> getGetFramesByIndexMethod;

  /**
   * Same lazy double-checked build as the FramesCount getter, for the GetFramesByIndex call.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetFramesByIndex",
      requestType = GetFramesByIndexRequest.class,
      responseType = GetFramesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<GetFramesByIndexRequest,
      GetFramesResponse> getGetFramesByIndexMethod() {
    io.grpc.MethodDescriptor<GetFramesByIndexRequest, GetFramesResponse> getGetFramesByIndexMethod;
    if ((getGetFramesByIndexMethod = ISvcMsFramesIndexedGrpc.getGetFramesByIndexMethod) == null) {
      synchronized (ISvcMsFramesIndexedGrpc.class) {
        if ((getGetFramesByIndexMethod = ISvcMsFramesIndexedGrpc.getGetFramesByIndexMethod) == null) {
          ISvcMsFramesIndexedGrpc.getGetFramesByIndexMethod = getGetFramesByIndexMethod = 
              io.grpc.MethodDescriptor.<GetFramesByIndexRequest, GetFramesResponse>newBuilder()
                  .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
                  .setFullMethodName(generateFullMethodName(
                      "com.norterix.batmass.io.ms.api.ISvcMsFramesIndexed", "GetFramesByIndex"))
                  .setSampledToLocalTracing(true)
                  .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                      GetFramesByIndexRequest.getDefaultInstance()))
                  .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                      GetFramesResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ISvcMsFramesIndexedMethodDescriptorSupplier("GetFramesByIndex"))
                  .build();
        }
      }
    }
    return getGetFramesByIndexMethod;
  }

  private static volatile io.grpc.MethodDescriptor<SupportedOptionsRequest,
      SupportedOptionsResponse> getSupportedOptionsMethod;

  /**
   * Same lazy double-checked build as the other getters, for the SupportedOptions call.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "SupportedOptions",
      requestType = SupportedOptionsRequest.class,
      responseType = SupportedOptionsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<SupportedOptionsRequest,
      SupportedOptionsResponse> getSupportedOptionsMethod() {
    io.grpc.MethodDescriptor<SupportedOptionsRequest, SupportedOptionsResponse> getSupportedOptionsMethod;
    if ((getSupportedOptionsMethod = ISvcMsFramesIndexedGrpc.getSupportedOptionsMethod) == null) {
      synchronized (ISvcMsFramesIndexedGrpc.class) {
        if ((getSupportedOptionsMethod = ISvcMsFramesIndexedGrpc.getSupportedOptionsMethod) == null) {
          ISvcMsFramesIndexedGrpc.getSupportedOptionsMethod = getSupportedOptionsMethod = 
              io.grpc.MethodDescriptor.<SupportedOptionsRequest, SupportedOptionsResponse>newBuilder()
                  .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
                  .setFullMethodName(generateFullMethodName(
                      "com.norterix.batmass.io.ms.api.ISvcMsFramesIndexed", "SupportedOptions"))
                  .setSampledToLocalTracing(true)
                  .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                      SupportedOptionsRequest.getDefaultInstance()))
                  .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                      SupportedOptionsResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ISvcMsFramesIndexedMethodDescriptorSupplier("SupportedOptions"))
                  .build();
        }
      }
    }
    return getSupportedOptionsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ISvcMsFramesIndexedStub newStub(io.grpc.Channel channel) {
    // Every call makes a new stub with default CallOptions; deadlines or other options are applied
    // by deriving a copy, which goes through build.
    return new ISvcMsFramesIndexedStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ISvcMsFramesIndexedBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Calls on this stub hold the calling thread until the reply arrives; a failure is thrown as a
    // StatusRuntimeException.
    return new ISvcMsFramesIndexedBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ISvcMsFramesIndexedFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Each call returns a ListenableFuture at once; a failure shows up when the future completes
    // exceptionally.
    return new ISvcMsFramesIndexedFutureStub(channel);
  }

  /**
   * Base class for the server implementation of the service ISvcMsFramesIndexed
   */
  public static abstract class ISvcMsFramesIndexedImplBase implements io.grpc.BindableService {

    /**
     * Unless overridden, this replies to the observer with an UNIMPLEMENTED status. An override
     * should end with either onNext followed by onCompleted, or a single onError.
     */
    public void framesCount(FramesCountRequest request,
        io.grpc.stub.StreamObserver<FramesCountResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getFramesCountMethod(), responseObserver);
    }

    /**
     * Same default UNIMPLEMENTED reply as framesCount until a subclass overrides it.
     */
    public void getFramesByIndex(GetFramesByIndexRequest request,
        io.grpc.stub.StreamObserver<GetFramesResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetFramesByIndexMethod(), responseObserver);
    }

    /**
     * Same default UNIMPLEMENTED reply until overridden.
     */
    public void supportedOptions(SupportedOptionsRequest request,
        io.grpc.stub.StreamObserver<SupportedOptionsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getSupportedOptionsMethod(), responseObserver);
    }

    /**
     * Final, so subclasses only override the three call methods. Each handler gets this instance
     * and a METHODID constant, and those ids must match the switch in MethodHandlers.invoke or the
     * call ends in an AssertionError.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getFramesCountMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                FramesCountRequest,
                FramesCountResponse>(
                  this, METHODID_FRAMES_COUNT)))
          .addMethod(
            getGetFramesByIndexMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                GetFramesByIndexRequest,
                GetFramesResponse>(
                  this, METHODID_GET_FRAMES_BY_INDEX)))
          .addMethod(
            getSupportedOptionsMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                SupportedOptionsRequest,
                SupportedOptionsResponse>(
                  this, METHODID_SUPPORTED_OPTIONS)))
          .build();
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service ISvcMsFramesIndexed
   */
  public static final class ISvcMsFramesIndexedStub extends io.grpc.stub.AbstractStub<ISvcMsFramesIndexedStub> {
    /**
     * Private, so outside code obtains stubs through newStub.
     */
    private ISvcMsFramesIndexedStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ISvcMsFramesIndexedStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this from its with-option methods to make a copy carrying the new
     * CallOptions over the same channel.
     */
    @java.lang.Override
    protected ISvcMsFramesIndexedStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ISvcMsFramesIndexedStub(channel, callOptions);
    }

    /**
     * Opens a new ClientCall for each invocation and returns at once; the response or error is
     * delivered to responseObserver later.
     */
    public void framesCount(FramesCountRequest request,
        io.grpc.stub.StreamObserver<FramesCountResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getFramesCountMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same non-blocking pattern for fetching frames by index.
     */
    public void getFramesByIndex(GetFramesByIndexRequest request,
        io.grpc.stub.StreamObserver<GetFramesResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetFramesByIndexMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same non-blocking pattern for the supported-options query.
     */
    public void supportedOptions(SupportedOptionsRequest request,
        io.grpc.stub.StreamObserver<SupportedOptionsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getSupportedOptionsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service ISvcMsFramesIndexed
   */
  public static final class ISvcMsFramesIndexedBlockingStub extends io.grpc.stub.AbstractStub<ISvcMsFramesIndexedBlockingStub> {
    /**
     * Private, so outside code obtains this stub through newBlockingStub.
     */
    private ISvcMsFramesIndexedBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ISvcMsFramesIndexedBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Keeps derived copies blocking-style when options change.
     */
    @java.lang.Override
    protected ISvcMsFramesIndexedBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ISvcMsFramesIndexedBlockingStub(channel, callOptions);
    }

    /**
     * Returns the response directly, or throws if the call fails or its deadline passes.
     */
    public FramesCountResponse framesCount(FramesCountRequest request) {
      return blockingUnaryCall(
          getChannel(), getFramesCountMethod(), getCallOptions(), request);
    }

    /**
     * Blocks until the GetFramesResponse arrives.
     */
    public GetFramesResponse getFramesByIndex(GetFramesByIndexRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetFramesByIndexMethod(), getCallOptions(), request);
    }

    /**
     * Blocks until the options reply arrives.
     */
    public SupportedOptionsResponse supportedOptions(SupportedOptionsRequest request) {
      return blockingUnaryCall(
          getChannel(), getSupportedOptionsMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service ISvcMsFramesIndexed
   */
  public static final class ISvcMsFramesIndexedFutureStub extends io.grpc.stub.AbstractStub<ISvcMsFramesIndexedFutureStub> {
    /**
     * Private, so outside code obtains this stub through newFutureStub.
     */
    private ISvcMsFramesIndexedFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ISvcMsFramesIndexedFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Keeps derived copies future-style when options change.
     */
    @java.lang.Override
    protected ISvcMsFramesIndexedFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ISvcMsFramesIndexedFutureStub(channel, callOptions);
    }

    /**
     * The returned future completes with the response or fails with the call status; cancelling it
     * cancels the call.
     */
    public com.google.common.util.concurrent.ListenableFuture<FramesCountResponse> framesCount(
        FramesCountRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getFramesCountMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<GetFramesResponse> getFramesByIndex(
        GetFramesByIndexRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetFramesByIndexMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<SupportedOptionsResponse> supportedOptions(
        SupportedOptionsRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getSupportedOptionsMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids exist only to pick a branch in MethodHandlers.invoke, so each must be distinct and
   * have a matching case.
   */
  private static final int METHODID_FRAMES_COUNT = 0;
  private static final int METHODID_GET_FRAMES_BY_INDEX = 1;
  private static final int METHODID_SUPPORTED_OPTIONS = 2;

  /**
   * Implements all four ServerCalls method shapes so one type can serve any call kind; bindService
   * only registers it through asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The instance that bindService was called on; every call is forwarded to it.
     */
    private final ISvcMsFramesIndexedImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ISvcMsFramesIndexedImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Casts the untyped request and observer back to the concrete types chosen by methodId. For
     * example, id 1 reaches getFramesByIndex with a GetFramesByIndexRequest. An id without a case
     * throws AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_FRAMES_COUNT:
          serviceImpl.framesCount((FramesCountRequest) request,
              (io.grpc.stub.StreamObserver<FramesCountResponse>) responseObserver);
          break;
        case METHODID_GET_FRAMES_BY_INDEX:
          serviceImpl.getFramesByIndex((GetFramesByIndexRequest) request,
              (io.grpc.stub.StreamObserver<GetFramesResponse>) responseObserver);
          break;
        case METHODID_SUPPORTED_OPTIONS:
          serviceImpl.supportedOptions((SupportedOptionsRequest) request,
              (io.grpc.stub.StreamObserver<SupportedOptionsResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    /**
     * The streaming entry point has no cases, so any id throws AssertionError. Only unary calls
     * are bound, so this path is not reached by the bindings above.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Links the descriptors to protobuf reflection through the file descriptor from BatmassIoMsApi.
   * The service is looked up by name, which yields null if the proto no longer declares it under
   * that name.
   */
  private static abstract class ISvcMsFramesIndexedBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ISvcMsFramesIndexedBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return BatmassIoMsApi.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("ISvcMsFramesIndexed");
    }
  }

  /**
   * Supplies the schema for the service descriptor as a whole, adding nothing to the base
   * behaviour.
   */
  private static final class ISvcMsFramesIndexedFileDescriptorSupplier
      extends ISvcMsFramesIndexedBaseDescriptorSupplier {
    ISvcMsFramesIndexedFileDescriptorSupplier() {}
  }

  /**
   * Adds a per-method lookup, so each MethodDescriptor can point to its own proto definition.
   */
  private static final class ISvcMsFramesIndexedMethodDescriptorSupplier
      extends ISvcMsFramesIndexedBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    ISvcMsFramesIndexedMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the name on every call rather than caching the result.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, filled in once by getServiceDescriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Builds the descriptor listing all three methods, using the same double-checked locking as the
   * method getters. The method getters called inside also lock on this class, which is fine
   * because Java monitors are reentrant for the same thread.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ISvcMsFramesIndexedGrpc.class) {
        // The field is read again under the lock so a descriptor built by another thread meanwhile
        // is reused rather than replaced.
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ISvcMsFramesIndexedFileDescriptorSupplier())
              .addMethod(getFramesCountMethod())
              .addMethod(getGetFramesByIndexMethod())
              .addMethod(getSupportedOptionsMethod())
              .build();
        }
      }
    }
    return result;
  }
}
