/*
 * Starts the program's real-time gRPC server inside this JVM on a free local port and sends it
 * synthetic scans built from the b and y ions of peptides. start copies the database and parameter
 * resources into a temp directory and launches MSFragger.run on a daemon thread. It then waits
 * until the port accepts TCP connections and opens one plaintext channel, shared by all tests and
 * closed by stop. The tests cover the unary call, the bidirectional stream polled with type-1
 * requests, and a scan with no candidate.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.umich.andykong.msfragger.AminoAcids;
import edu.umich.andykong.msfragger.MSFragger;

import io.grpc.CallOptions;
import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The real-time server on 127.0.0.1, asked over both methods with spectra computed from
 * peptides of realtime.fasta.
 */
class RealTimeServerTest {
    @TempDir
    static Path dir;
    /**
     * Shared by every test: created once in start, shut down in stop.
     */
    static ManagedChannel channel;

    /** Starts the server as the program does, behind the licence check, and waits for its port. */
    @BeforeAll
    static void start() throws Exception {
        // the index files are written next to the database, so it is searched from a copy
        Path fasta = dir.resolve("realtime.fasta");
        Files.copy(RealTimeServerTest.class.getResourceAsStream("realtime.fasta"), fasta);
        Path paramFile = dir.resolve("realtime.params");
        Files.copy(RealTimeServerTest.class.getResourceAsStream("realtime.params"), paramFile);
        // database_name is appended to the copied parameters so the search reads the copy in the
        // temp directory.
        Files.writeString(paramFile, "database_name = " + fasta + "\n", StandardOpenOption.APPEND);
        int port;
        // Binding port 0 lets the system pick a free port. The socket closes at once so the server
        // can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // run is looked up with getDeclaredMethod and made accessible, so it can be called from
        // this other package whatever its access level.
        Method run = MSFragger.class.getDeclaredMethod("run", String[].class);
        run.setAccessible(true);
        Thread server = new Thread(() -> {
            try {
                // The cast to Object passes the String array as the one argument instead of
                // spreading it as varargs.
                run.invoke(null, (Object) new String[] {"--server", "127.0.0.1", String.valueOf(port), paramFile.toString()});
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, the serving thread does not keep the JVM alive once the tests end.
        server.setDaemon(true);
        server.start();
        // Tries to connect at once, then every 100 ms. A successful connect breaks out, and after
        // 60 s the last connection error is thrown.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
        channel = Grpc.newChannelBuilderForAddress("127.0.0.1", port, InsecureChannelCredentials.create()).build();
    }

    @AfterAll
    static void stop() {
        channel.shutdownNow();
    }

    /** A type-0 request at charge 2 holding the singly charged b and y ions of the peptide. */
    static Telemetry scan(int scanNum, String peptide) {
        // prefix[i] holds the summed residue mass of the first i residues, with prefix[0] = 0.
        double[] prefix = new double[peptide.length() + 1];
        for (int i = 0; i < peptide.length(); i++)
            prefix[i + 1] = prefix[i] + AminoAcids.residueMasses[peptide.charAt(i) - 'A'];
        // mass is the neutral peptide mass with water. precursorMz is its doubly charged m/z, with
        // an isolation window of 0.7 on each side.
        double mass = prefix[peptide.length()] + 18.010565, proton = 1.0072764;
        float precursorMz = (float) (mass / 2 + proton);
        Telemetry.TelemetryBuilder request = Telemetry.newBuilder().setScanNum(scanNum).setCharge(2).setPrecursorMz(precursorMz)
            .setIsolationWindowLowerMz(precursorMz - 0.7f).setIsolationWindowUpperMz(precursorMz + 0.7f);
        // For i from 1 to length - 1 each cut adds b = prefix[i] + proton and y = mass - prefix[i]
        // + proton. LVNELTEFAK's 10 residues give 9 pairs, the 18 ions the sync test expects
        // matched.
        for (int i = 1; i < peptide.length(); i++) {
            request.addMz((float) (prefix[i] + proton)).addIntensity(1000 + 10 * i);
            request.addMz((float) (mass - prefix[i] + proton)).addIntensity(2000 - 10 * i);
        }
        return request.build();
    }

    @Test
    void syncSearchFindsThePeptide() {
        ResultReply reply = ClientCalls.blockingUnaryCall(channel, RealTimeServerGrpc.getRealTimeSearcherSyncMethod(),
            CallOptions.DEFAULT, scan(1, "LVNELTEFAK"));
        // Status 0 comes with hits, and the reply repeats the request's scan number.
        assertEquals(0, reply.getStatus());
        assertEquals(1, reply.getScanNum());
        SensorReading hit = reply.getHits(0);
        assertEquals("LVNELTEFAK", hit.getPeptideSequence());
        // the precursor is exact and all 18 b and y ions are in the spectrum
        assertEquals(0, hit.getMassDiff(), 0.01);
        assertEquals(18, hit.getNumMatchedIons());
    }

    @Test
    void asyncSearchReturnsBothQueuedScans() throws InterruptedException {
        // The response observer pushes each reply onto a queue that the test thread polls; errors
        // and completion are ignored.
        LinkedBlockingQueue<ResultReply> replies = new LinkedBlockingQueue<>();
        StreamObserver<Telemetry> requests = ClientCalls.asyncBidiStreamingCall(
            channel.newCall(RealTimeServerGrpc.getRealTimeSearcherAsyncMethod(), CallOptions.DEFAULT),
            new StreamObserver<ResultReply>() {
                public void onNext(ResultReply reply) { replies.add(reply); }
                public void onError(Throwable t) { }
                public void onCompleted() { }
            });
        requests.onNext(scan(2, "YLYEIAR"));
        requests.onNext(scan(3, "GLSDGEWQQVLNVWGK"));
        // a type-1 request sends back only the replies finished so far, so it is repeated until both came
        Map<Integer, String> found = new HashMap<>();
        // At most 100 rounds, each waiting up to 100 ms for a reply, so the loop gives up after
        // about 10 s. Replies are keyed by scan number, so a repeat for the same scan overwrites.
        for (int i = 0; i < 100 && found.size() < 2; i++) {
            requests.onNext(Telemetry.newBuilder().setType(1).build());
            ResultReply reply = replies.poll(100, TimeUnit.MILLISECONDS);
            if (reply != null)
                found.put(reply.getScanNum(), reply.getStatus() + " " + reply.getHits(0).getPeptideSequence());
        }
        // Closes the request stream once both replies arrived or the rounds ran out.
        requests.onCompleted();
        assertEquals(Map.of(2, "0 YLYEIAR", 3, "0 GLSDGEWQQVLNVWGK"), found);
    }

    @Test
    void scanWithoutCandidateGetsStatus2() {
        // no peptide of the database weighs 2600 Da
        Telemetry request = scan(4, "LVNELTEFAK").toBuilder().setPrecursorMz(1301.0073f).build();
        ResultReply reply = ClientCalls.blockingUnaryCall(channel, RealTimeServerGrpc.getRealTimeSearcherSyncMethod(),
            CallOptions.DEFAULT, request);
        // Status 2 comes with no hits and still echoes scan number 4.
        assertEquals(2, reply.getStatus());
        assertEquals(4, reply.getScanNum());
        assertEquals(0, reply.getHitsCount());
    }
}
