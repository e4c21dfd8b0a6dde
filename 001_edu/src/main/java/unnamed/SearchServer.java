/*
 * Prepares the search state and runs a Netty gRPC server for real-time search. The constructor
 * initializes the search setup, builds a fragment index with a fixed thread pool, loads index
 * piece 0 and creates the PsmFactory; any failure there exits the JVM. start2 then binds
 * RealTimeServerImpl to host:port and registers a shutdown hook that releases the index, stops the
 * workers, stops the server and drains the pool, in that order. blockUntilShutdown waits for the
 * server started by start2.
 */
package unnamed;

import edu.umich.andykong.msfragger.FragmentIndex;
import edu.umich.andykong.msfragger.FragmentIndexer;
import edu.umich.andykong.msfragger.PsmFactory;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SearchSetup;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import lombok.SneakyThrows;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SearchServer {
    Server server;
    private final SearchParams        config;
    private final String              host;
    private final int                 port;
    private final FragmentIndex       index;
    private final ExecutorService     executor;
    private PsmFactory                searcher;

    /**
     * Creates a real time search server
     */
    public SearchServer(SearchParams conf, String host, int port) {
        config = conf;
        this.host = host;
        this.port = port;

        // Runs before the index is built from the same configuration.
        SearchSetup.initialize(conf);
        // Used for index construction and shut down only by the hook that start2 registers.
        executor = Executors.newFixedThreadPool(conf.numThreads);

        // set up index before we start the server
        index = new FragmentIndexer(conf);
        try {
            index.initialize(executor, 1024);
            // Only piece 0 is loaded here, and the searcher is built on that index.
            index.loadIndexPiece(executor, 0);
            searcher = new PsmFactory(index, conf);

        } catch (Exception e) {
            System.err.printf("Something was wrong in building index for real time searching: %s", e.getMessage());
            // On failure the JVM exits with status 1, so a constructor that returns always leaves
            // searcher set.
            System.exit(1);
        }
    }

    /**
     * Must be called before blockUntilShutdown; if it is not, or if starting fails, server stays
     * null and blockUntilShutdown returns at once.
     */
    public void start2() {
        try {
            RealTimeServerImpl impl = new RealTimeServerImpl(config, searcher);
            server = NettyServerBuilder.forAddress(new InetSocketAddress(host, port))
                .addService(impl)
                .build()
                .start();

            System.out.println("Server started, listening on " + host + ":" + port);
            // Order in the hook: release the index data, stop the worker threads, shut down the
            // gRPC server, then shut down the pool.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                System.err.println("*** shutting down gRPC server since JVM is shutting down");
                if (SearchServer.this.index != null) {
                    SearchServer.this.index.releaseBinData();
                }
                impl.shutdown();
                if (SearchServer.this.server != null) {
                    try {
                        // Waits up to 3 seconds for in-flight calls; an interruption while waiting
                        // falls through to shutdownNow.
                        SearchServer.this.server.shutdown().awaitTermination(3, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        SearchServer.this.server.shutdownNow();
                    }
                }

                // try to terminate gracefully
                try {
                    executor.shutdown();
                    // Gives the pool 10 seconds to finish, then forces it down and waits up to 10
                    // more seconds; the exception thrown on a second timeout just leads to one
                    // more shutdownNow.
                    if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                        if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                            throw new Exception("Thread pool did not terminate normally.");
                        }
                    }
                } catch (Exception e) {
                    executor.shutdownNow();
                }

                System.err.println("*** server shut down");
            }));

        } catch (Exception ex) {
            // Start-up errors are only printed; the caller is not told, and server stays null if
            // building or starting threw.
            System.err.println("Something was wrong in the MFragger real time searcher: " + ex.getMessage());
        }
    }

    /**
     * Blocks until the server terminates.
     */
    @SneakyThrows
    public void blockUntilShutdown() {
        if (server != null) {
            // Blocks the calling thread until the server terminates; @SneakyThrows lets
            // InterruptedException escape without being declared.
            server.awaitTermination();
        }
    }
}
