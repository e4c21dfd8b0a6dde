/*
 * Client and server plumbing for a gRPC service with four unary calls: Check, Open, Close and
 * SelectDataSource. Each call exchanges protobuf messages from this package. Each call's
 * MethodDescriptor is built once, on first use, and cached in a volatile static field. Those
 * descriptors feed three client stub styles (callback, blocking and ListenableFuture) and also the
 * server-side binding. On the server, a subclass of ISourceFactoryImplBase overrides the calls it
 * supports, and bindService wraps each call in a MethodHandlers whose integer ID routes the
 * request back to the matching override. getServiceDescriptor bundles all four method descriptors
 * with a protobuf schema supplier.
 */
package com.norterix.batmass.io.ms.api;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

public final class ISourceFactoryGrpc {

  private ISourceFactoryGrpc() {}

  /**
   * Prefix of every method path, as in SERVICE_NAME + '/' + "Check". The descriptor builders below
   * repeat the same name as a string literal, so a rename must change both places and must still
   * match the service in the proto schema.
   */
  public static final String SERVICE_NAME = "com.norterix.batmass.io.ms.api.ISourceFactory";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<OpenRequest,
      CheckResponse> getCheckMethod;

  /**
   * Returns the descriptor for Check, building it only on first use. Check takes an OpenRequest,
   * the same request type as Open, but answers with a CheckResponse.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Check",
      requestType = OpenRequest.class,
      responseType = CheckResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OpenRequest,
      CheckResponse> getCheckMethod() {
    // Copies the volatile field into a local. The fast path then costs one volatile read, and the
    // value returned is the same one that passed the null check.
    io.grpc.MethodDescriptor<OpenRequest, CheckResponse> getCheckMethod;
    if ((getCheckMethod = ISourceFactoryGrpc.getCheckMethod) == null) {
      // Second null check under the class lock. Without it, two threads that both saw null on the
      // fast path would each build a descriptor, and the later write would replace the instance
      // the first caller had already returned.
      synchronized (ISourceFactoryGrpc.class) {
        if ((getCheckMethod = ISourceFactoryGrpc.getCheckMethod) == null) {
          // The field is written only after build() finishes, so because it is volatile, any
          // thread that sees a non-null value sees a complete descriptor. The default instances
          // serve only as prototypes that tell ProtoUtils which message type to parse. The
          // supplier looks up the schema method by the name "Check", so that name must match the
          // proto.
          ISourceFactoryGrpc.getCheckMethod = getCheckMethod = 
              io.grpc.MethodDescriptor.<OpenRequest, CheckResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.norterix.batmass.io.ms.api.ISourceFactory", "Check"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OpenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CheckResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ISourceFactoryMethodDescriptorSupplier("Check"))
              .build();
        }
      }
    }
    return getCheckMethod;
  }

  /**
   * Cached descriptor for Open. It stays null until getOpenMethod first runs and is written only
   * while holding the class lock.
   */
  private static volatile io.grpc.MethodDescriptor<OpenRequest,
      OpenResponse> getOpenMethod;

  /**
   * Same lazy, double-checked construction as getCheckMethod, taking an OpenRequest and returning
   * an OpenResponse.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Open",
      requestType = OpenRequest.class,
      responseType = OpenResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OpenRequest,
      OpenResponse> getOpenMethod() {
    io.grpc.MethodDescriptor<OpenRequest, OpenResponse> getOpenMethod;
    if ((getOpenMethod = ISourceFactoryGrpc.getOpenMethod) == null) {
      synchronized (ISourceFactoryGrpc.class) {
        if ((getOpenMethod = ISourceFactoryGrpc.getOpenMethod) == null) {
          ISourceFactoryGrpc.getOpenMethod = getOpenMethod = 
              io.grpc.MethodDescriptor.<OpenRequest, OpenResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.norterix.batmass.io.ms.api.ISourceFactory", "Open"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OpenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OpenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ISourceFactoryMethodDescriptorSupplier("Open"))
              .build();
        }
      }
    }
    return getOpenMethod;
  }

  private static volatile io.grpc.MethodDescriptor<CloseRequest,
      CloseResponse> getCloseMethod;

  /**
   * Same pattern for Close, whose path becomes ISourceFactory/Close under the service name.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Close",
      requestType = CloseRequest.class,
      responseType = CloseResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<CloseRequest,
      CloseResponse> getCloseMethod() {
    io.grpc.MethodDescriptor<CloseRequest, CloseResponse> getCloseMethod;
    if ((getCloseMethod = ISourceFactoryGrpc.getCloseMethod) == null) {
      synchronized (ISourceFactoryGrpc.class) {
        if ((getCloseMethod = ISourceFactoryGrpc.getCloseMethod) == null) {
          ISourceFactoryGrpc.getCloseMethod = getCloseMethod = 
              io.grpc.MethodDescriptor.<CloseRequest, CloseResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.norterix.batmass.io.ms.api.ISourceFactory", "Close"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CloseRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CloseResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ISourceFactoryMethodDescriptorSupplier("Close"))
              .build();
        }
      }
    }
    return getCloseMethod;
  }

  private static volatile io.grpc.MethodDescriptor<SelectSourceRequest,
      SelectSourceResponse> getSelectDataSourceMethod;

  /**
   * Same pattern for SelectDataSource. The string "SelectDataSource" serves both as the wire path
   * and as the schema lookup key, so both uses must agree with the proto.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "SelectDataSource",
      requestType = SelectSourceRequest.class,
      responseType = SelectSourceResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<SelectSourceRequest,
      SelectSourceResponse> getSelectDataSourceMethod() {
    io.grpc.MethodDescriptor<SelectSourceRequest, SelectSourceResponse> getSelectDataSourceMethod;
    if ((getSelectDataSourceMethod = ISourceFactoryGrpc.getSelectDataSourceMethod) == null) {
      synchronized (ISourceFactoryGrpc.class) {
        if ((getSelectDataSourceMethod = ISourceFactoryGrpc.getSelectDataSourceMethod) == null) {
          ISourceFactoryGrpc.getSelectDataSourceMethod = getSelectDataSourceMethod = 
              io.grpc.MethodDescriptor.<SelectSourceRequest, SelectSourceResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.norterix.batmass.io.ms.api.ISourceFactory", "SelectDataSource"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SelectSourceRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SelectSourceResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ISourceFactoryMethodDescriptorSupplier("SelectDataSource"))
              .build();
        }
      }
    }
    return getSelectDataSourceMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ISourceFactoryStub newStub(io.grpc.Channel channel) {
    // Wraps the given channel in a new stub with default CallOptions. Deadlines and other options
    // are added afterwards through AbstractStub's with-methods, which copy the stub through
    // build().
    return new ISourceFactoryStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ISourceFactoryBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    return new ISourceFactoryBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ISourceFactoryFutureStub newFutureStub(
      io.grpc.Channel channel) {
    return new ISourceFactoryFutureStub(channel);
  }

  /**
   * Server-side base in which every call by default answers with gRPC status UNIMPLEMENTED, so a
   * subclass overrides only the calls it actually serves.
   */
  public static abstract class ISourceFactoryImplBase implements io.grpc.BindableService {

    public void check(OpenRequest request,
        io.grpc.stub.StreamObserver<CheckResponse> responseObserver) {
      // Completes the call with UNIMPLEMENTED status. An override must instead finish
      // responseObserver itself, either with onNext followed by onCompleted, or with onError.
      asyncUnimplementedUnaryCall(getCheckMethod(), responseObserver);
    }

    public void open(OpenRequest request,
        io.grpc.stub.StreamObserver<OpenResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getOpenMethod(), responseObserver);
    }

    public void close(CloseRequest request,
        io.grpc.stub.StreamObserver<CloseResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getCloseMethod(), responseObserver);
    }

    public void selectDataSource(SelectSourceRequest request,
        io.grpc.stub.StreamObserver<SelectSourceResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getSelectDataSourceMethod(), responseObserver);
    }

    /**
     * Final, so every implementation is registered the same way: each descriptor is paired with a
     * MethodHandlers carrying its METHODID, and asyncUnaryCall adapts that handler to the server
     * call. A new proto method needs a descriptor getter, a METHODID, a case in
     * MethodHandlers.invoke and an addMethod here, and getServiceDescriptor must list the same
     * methods.
     */
    @Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getCheckMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OpenRequest,
                CheckResponse>(
                  this, METHODID_CHECK)))
          .addMethod(
            getOpenMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OpenRequest,
                OpenResponse>(
                  this, METHODID_OPEN)))
          .addMethod(
            getCloseMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                CloseRequest,
                CloseResponse>(
                  this, METHODID_CLOSE)))
          .addMethod(
            getSelectDataSourceMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                SelectSourceRequest,
                SelectSourceResponse>(
                  this, METHODID_SELECT_DATA_SOURCE)))
          .build();
    }
  }

  /**
   * Callback stub: each call returns at once and later delivers either the response or a failure
   * status to the supplied StreamObserver.
   */
  public static final class ISourceFactoryStub extends io.grpc.stub.AbstractStub<ISourceFactoryStub> {
    private ISourceFactoryStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ISourceFactoryStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build whenever it needs a copy with changed CallOptions, such as an added
     * deadline, so the copy keeps this concrete stub type.
     */
    @Override
    protected ISourceFactoryStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ISourceFactoryStub(channel, callOptions);
    }

    public void check(OpenRequest request,
        io.grpc.stub.StreamObserver<CheckResponse> responseObserver) {
      // Opens a new ClientCall for every invocation using the stub's current CallOptions.
      // asyncUnaryCall then sends the single request and half-closes the call.
      asyncUnaryCall(
          getChannel().newCall(getCheckMethod(), getCallOptions()), request, responseObserver);
    }

    public void open(OpenRequest request,
        io.grpc.stub.StreamObserver<OpenResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getOpenMethod(), getCallOptions()), request, responseObserver);
    }

    public void close(CloseRequest request,
        io.grpc.stub.StreamObserver<CloseResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getCloseMethod(), getCallOptions()), request, responseObserver);
    }

    public void selectDataSource(SelectSourceRequest request,
        io.grpc.stub.StreamObserver<SelectSourceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getSelectDataSourceMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking stub: each call waits on the calling thread for the single response, and a non-OK
   * status is thrown as a StatusRuntimeException rather than returned.
   */
  public static final class ISourceFactoryBlockingStub extends io.grpc.stub.AbstractStub<ISourceFactoryBlockingStub> {
    private ISourceFactoryBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ISourceFactoryBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected ISourceFactoryBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ISourceFactoryBlockingStub(channel, callOptions);
    }

    /**
     * Sends an OpenRequest, like open does, but returns a CheckResponse.
     */
    public CheckResponse check(OpenRequest request) {
      return blockingUnaryCall(
          getChannel(), getCheckMethod(), getCallOptions(), request);
    }

    public OpenResponse open(OpenRequest request) {
      return blockingUnaryCall(
          getChannel(), getOpenMethod(), getCallOptions(), request);
    }

    public CloseResponse close(CloseRequest request) {
      return blockingUnaryCall(
          getChannel(), getCloseMethod(), getCallOptions(), request);
    }

    public SelectSourceResponse selectDataSource(SelectSourceRequest request) {
      return blockingUnaryCall(
          getChannel(), getSelectDataSourceMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future stub: each call returns a ListenableFuture that completes with the response or fails
   * with the call's status.
   */
  public static final class ISourceFactoryFutureStub extends io.grpc.stub.AbstractStub<ISourceFactoryFutureStub> {
    private ISourceFactoryFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ISourceFactoryFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected ISourceFactoryFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ISourceFactoryFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<CheckResponse> check(
        OpenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getCheckMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OpenResponse> open(
        OpenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getOpenMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<CloseResponse> close(
        CloseRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getCloseMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<SelectSourceResponse> selectDataSource(
        SelectSourceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getSelectDataSourceMethod(), getCallOptions()), request);
    }
  }

  /**
   * These IDs select the branch in MethodHandlers.invoke. Each ID must be unique and must equal
   * the ID that bindService gives the same method.
   */
  private static final int METHODID_CHECK = 0;
  private static final int METHODID_OPEN = 1;
  private static final int METHODID_CLOSE = 2;
  private static final int METHODID_SELECT_DATA_SOURCE = 3;

  /**
   * One adapter class serves as the handler for every call. It stores the implementation and a
   * method ID, then casts the generic request and observer back to the concrete types when
   * invoked. It also implements the streaming handler interfaces, although every method in this
   * service is unary.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final ISourceFactoryImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ISourceFactoryImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold only while bindService pairs each ID with the descriptor of the
      // same method; pairing an ID with another method's descriptor would surface as a
      // ClassCastException when the call arrives. An unknown ID reaches the AssertionError.
      switch (methodId) {
        case METHODID_CHECK:
          serviceImpl.check((OpenRequest) request,
              (io.grpc.stub.StreamObserver<CheckResponse>) responseObserver);
          break;
        case METHODID_OPEN:
          serviceImpl.open((OpenRequest) request,
              (io.grpc.stub.StreamObserver<OpenResponse>) responseObserver);
          break;
        case METHODID_CLOSE:
          serviceImpl.close((CloseRequest) request,
              (io.grpc.stub.StreamObserver<CloseResponse>) responseObserver);
          break;
        case METHODID_SELECT_DATA_SOURCE:
          serviceImpl.selectDataSource((SelectSourceRequest) request,
              (io.grpc.stub.StreamObserver<SelectSourceResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Entry point for client-streaming and bidirectional calls. The service has no streaming
      // methods, so every ID falls through to the default and throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies protobuf schema objects attached to the descriptors. The file descriptor comes from
   * BatmassIoMsApi, and the service is then looked up in it by the name ISourceFactory.
   */
  private static abstract class ISourceFactoryBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ISourceFactoryBaseDescriptorSupplier() {}

    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return BatmassIoMsApi.getDescriptor();
    }

    @Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("ISourceFactory");
    }
  }

  /**
   * Attached to the service descriptor as a whole and adds nothing beyond the base lookups.
   */
  private static final class ISourceFactoryFileDescriptorSupplier
      extends ISourceFactoryBaseDescriptorSupplier {
    ISourceFactoryFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor. It holds only the method name and resolves the protobuf
   * MethodDescriptor from the service by that name each time it is asked.
   */
  private static final class ISourceFactoryMethodDescriptorSupplier
      extends ISourceFactoryBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    ISourceFactoryMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, built once by the first call to getServiceDescriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked lazy build as the method getters. The four getters called inside
   * the synchronized block lock the same class monitor, and Java monitors are reentrant, so the
   * nested locking cannot block the thread on itself. bindService passes this descriptor to
   * ServerServiceDefinition.builder.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ISourceFactoryGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ISourceFactoryFileDescriptorSupplier())
              .addMethod(getCheckMethod())
              .addMethod(getOpenMethod())
              .addMethod(getCloseMethod())
              .addMethod(getSelectDataSourceMethod())
              .build();
        }
      }
    }
    return result;
  }
}
