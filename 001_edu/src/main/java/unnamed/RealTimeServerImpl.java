/*
 * Serves both RPCs of RealTimeServer over one search setup. The unary path unpacks a request into
 * a ScanTask and searches it at once on the calling thread with a private SearchWorker that never
 * runs as a thread. The streaming path queues each type 0 request on pendingScans and answers type
 * 1 requests by draining the responses queue. Both queues are shared by the numThreads worker
 * threads started in the constructor and by every open stream. Inbound streaming messages are
 * pulled one at a time under manual flow control, so the next message is only requested when the
 * response side is ready.
 */
package unnamed;

import edu.umich.andykong.msfragger.PsmFactory;
import edu.umich.andykong.msfragger.SearchParams;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * gRPC service that turns scan requests into search tasks and hands them to search workers.
 */
public class RealTimeServerImpl extends RealTimeServerGrpc.RealTimeServerImplBase {
    /**
     * Shared by all streams and all workers, so scans queued by different clients are mixed in one
     * queue.
     */
    private final ConcurrentLinkedQueue<ScanTask> pendingScans;
    /**
     * Shared as well: a type 1 request on any stream drains every queued reply, whichever stream
     * queued the matching scan.
     */
    private final ConcurrentLinkedQueue<ResultReply> responses;
    private final SearchWorker[] workers;
    /**
     * Used only by realTimeSearcherSync on the gRPC call thread; it is not in workers, so shutdown
     * does not stop it.
     */
    private final SearchWorker searchWorker;

    public RealTimeServerImpl(SearchParams config, PsmFactory searcher) {
        pendingScans = new ConcurrentLinkedQueue<>();
        responses = new ConcurrentLinkedQueue<>();

        // start up workers
        workers = new SearchWorker[config.numThreads];
        // With numThreads of 0 the array is empty and no thread starts.
        for (int i = 0; i < config.numThreads; ++i) {
            workers[i] = new SearchWorker(config, searcher, pendingScans, responses);
            // The Thread object is not kept; workers are stopped later through SearchWorker.stop
            // in shutdown.
            new Thread(workers[i]).start();
        }
        searchWorker = new SearchWorker(config, searcher, pendingScans, responses);
    }

    // Unary RPC: searches a single scan and replies directly
    @Override
    public void realTimeSearcherSync(Telemetry request, StreamObserver<ResultReply> responseObserver) {
        try {
            if (request == null) {
                responseObserver.onError(new Exception("Got an NULL request."));
                responseObserver.onCompleted();

            } else {
                int scanNum = request.getScanNum();
                // The array is sized for every peak, but only peaks with positive intensity fill
                // their slot; the other slots stay 0 and are dropped below.
                long[] zipped = new long[request.getMzCount()];
                int len = 0;
                for (int i = 0; i < request.getMzCount(); ++i) {
                    if (request.getIntensity(i) > 0) {
                        // The m/z bits go in the high word and the intensity bits in the low word.
                        // Intensity is positive here, so its int bits are non-negative and
                        // widening does not spill sign bits into the m/z word. For non-negative
                        // m/z the bit order matches numeric order, so sorting the longs sorts
                        // peaks by m/z, with ties broken by intensity.
                        zipped[i] = ((long) (Float.floatToRawIntBits(request.getMz(i))) << 32) | (Float.floatToRawIntBits(request.getIntensity(i)));
                        len++;
                    }
                }
                // The zero slots left by dropped peaks sort ahead of the packed non-negative
                // values and are skipped in the next loop.
                Arrays.parallelSort(zipped);
                float[] mz = new float[len];
                float[] inten = new float[len];
                int j = 0;
                // For example, intensities {5, 0, 3, 0} give len 2 and two zero slots; after the
                // sort the loop skips both zeros and fills mz and inten at indices 0 and 1.
                for (long l : zipped) {
                    if (l != 0) {
                        mz[j] = Float.intBitsToFloat((int) (l >> 32));
                        inten[j] = Float.intBitsToFloat((int) l);
                        ++j;
                    }
                }

                ScanTask scan = new ScanTask(
                    scanNum,
                    request.getCharge(),
                    request.getPrecursorMz(),
                    mz,
                    inten,
                    request.getIsolationWindowLowerMz(),
                    request.getIsolationWindowUpperMz()
                );
                // The search runs synchronously, and exactly one reply is sent before completion.
                responseObserver.onNext(searchWorker.searchSpectrum(scan));
                responseObserver.onCompleted();
            }

        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            responseObserver.onError(ex);
        }
    }

    // Bidirectional streaming RPC: type 0 requests queue a scan for the workers,
    // type 1 requests send back all results finished so far.
    @Override
    public StreamObserver<Telemetry> realTimeSearcherAsync(StreamObserver<ResultReply> responseObserver) {
        // request incoming messages manually for flow control
        ServerCallStreamObserver<ResultReply> serverCallStreamObserver =
                (ServerCallStreamObserver<ResultReply>) responseObserver;
        // After this call gRPC delivers no inbound message until request(n) is called, so each
        // message below must be asked for explicitly.
        serverCallStreamObserver.disableAutoRequest();
        // The scheduled flag makes sure an onReady callback requests at most one message until
        // onRequest clears it again; the first onReady starts the stream.
        class ReadyHandler implements Runnable {
            private boolean scheduled = false;

            @Override
            public void run() {
                if (serverCallStreamObserver.isReady() && !scheduled) {
                    scheduled = true;
                    serverCallStreamObserver.request(1);
                }
            }
        }
        ReadyHandler readyHandler = new ReadyHandler();
        serverCallStreamObserver.setOnReadyHandler(readyHandler);

        return new StreamObserver<Telemetry>() {
            public void onRequest(Telemetry request) {
                try {
                    // Type 0 queues a scan and type 1 drains the finished replies; a null or any
                    // other type goes to this observer's onError, which completes the response
                    // stream.
                    if (request == null || request.getType() != 0) {
                        if (request == null || request.getType() != 1) {
                            onError(new Exception("Got an NULL request or the request type is incorrect."));
                        } else {
                            // Sends only the replies present at this moment; with none ready, the
                            // request is accepted and nothing is sent.
                            while (!responses.isEmpty()) {
                                responseObserver.onNext(responses.poll());
                            }
                        }
                    } else {
                        int scanNum = request.getScanNum();
                        long[] zipped = new long[request.getMzCount()];
                        int len = 0;
                        for (int i = 0; i < request.getMzCount(); ++i) {
                            if (request.getIntensity(i) > 0) {
                                zipped[i] = ((long) (Float.floatToRawIntBits(request.getMz(i))) << 32)
                                    | (Float.floatToRawIntBits(request.getIntensity(i)));
                                len++;
                            }
                        }
                        Arrays.parallelSort(zipped);
                        float[] mz = new float[len];
                        float[] inten = new float[len];
                        int j = 0;
                        for (long l : zipped) {
                            if (l != 0) {
                                mz[j] = Float.intBitsToFloat((int) (l >> 32));
                                inten[j] = Float.intBitsToFloat((int) l);
                                ++j;
                            }
                        }

                        ScanTask scan = new ScanTask(
                            scanNum,
                            request.getCharge(),
                            request.getPrecursorMz(),
                            mz,
                            inten,
                            request.getIsolationWindowLowerMz(),
                            request.getIsolationWindowUpperMz()
                        );
                        // Nothing is sent back now; the reply is expected later through the
                        // responses queue.
                        pendingScans.add(scan);
                    }

                    // Ask for the next message now if the response side can take writes; otherwise
                    // clear the flag so the next onReady call asks for it. Without clearing the
                    // flag the handler would never request again and the stream would stall.
                    if (serverCallStreamObserver.isReady()) {
                        serverCallStreamObserver.request(1);
                    } else {
                        readyHandler.scheduled = false;
                    }

                } catch (Exception ex) {
                    System.err.println(ex.getMessage());
                    responseObserver.onError(ex);
                }
            }

            // An error from the client ends the response stream with onCompleted rather than
            // passing the error on.
            @Override
            public void onError(Throwable t) {
                System.err.println(t.getMessage());
                responseObserver.onCompleted();
            }

            @Override
            public void onCompleted() {
                responseObserver.onCompleted();
            }

            @Override
            public void onNext(Telemetry o) {
                // Every inbound message goes through onRequest.
                this.onRequest(o);
            }
        };
    }

    /**
     * Shutdown all worker threads
     */
    public void shutdown() {
        // Stops only the thread-backed workers in the array.
        if (workers == null) {
            return;
        }
        for (SearchWorker worker : workers) {
            if (worker != null) {
                worker.stop();
            }
        }
    }
}
