/*
 * Loads an MGF peak-list file into memory and turns each spectrum into a PeakSpectrum. readFile
 * must run first, because parseSpectra works on the byte array it fills. parseSpectra strips
 * comment lines when any '#' is present, finds where each spectrum starts, and splits the spectra
 * across 2 * threadCount executor tasks. Each task parses the header lines and peak lines of its
 * own spectra and writes only its own slots of the shared per-spectrum arrays. The call returns
 * once every task has finished.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import lombok.SneakyThrows;

class MgfReader {
    /**
     * Ion mobility is read from a 1/K0= value inside titles that start with Cmpd.
     */
    private static final Pattern ionMobilityPattern = Pattern.compile("1/K0=([0-9.]+)");
    /**
     * Captures the integer that follows Cmpd and spaces or tabs in a title.
     */
    private static final Pattern compoundPattern = Pattern.compile("Cmpd[ \t]+([0-9]+)");
    private final File file;    // MGF file
    private byte[] data;        // file contents
    PeakSpectrum[] spectra;     // parsed spectra
    /**
     * For each spectrum in file order, the index of the first byte after its opening line.
     */
    private int[] spectrumOffsets;
    private int[] compoundNumbers;
    private double[] precursorMasses;
    private byte[] charges;
    private float[] retentionTimes;
    private float[] precursorIntensities;
    private int spectrumCount;

    public MgfReader(File file) {
        this.file = file;
    }

    // Load data into memory.
    @SneakyThrows
    public void readFile() {
        final DataInputStream inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 1 << 24));
        // The whole file is held in one array, so files over Integer.MAX_VALUE bytes cannot be
        // read.
        data = new byte[(int)file.length()];
        // readFully fills the whole array or throws, so on return data holds the complete file.
        inputStream.readFully(data);
        inputStream.close();
    }

    // Parse spectra contained in the MGF file.
    @SneakyThrows
    public void parseSpectra(ExecutorService es, String runName, int threadCount) {
        // Count the number of spectra in the file.
        // Remove comments.
        boolean hasComments = false;
        // The regex pass runs only if some '#' exists, which avoids a full-file string copy
        // otherwise.
        for (byte value : data) {
            if (value == '#') {
                hasComments = true;
                break;
            }
        }

        if(hasComments) {
            String str = new String(data, StandardCharsets.UTF_8);
            // Each match runs from '#' through the first line-break character after it, so a
            // mid-line '#' also drops the rest of its line. With CRLF only the \r goes, and a '#'
            // with no following break stays.
            data = str.replaceAll("#[^\r\n]*[\r\n]", "").getBytes(StandardCharsets.UTF_8);
        }

        boolean newline = false;
        ArrayList<Integer> spectrumOffsetsList = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            // Any line whose first byte is 'B' marks a spectrum start, and the offset recorded is
            // just past that line's newline. Example: data starting with BEGIN IONS\n records 11.
            if (data[i] == 'B' && (i == 0 || data[i-1] == '\n'))
                newline = true;
            else if (data[i] == '\n') {
                if (newline)
                    spectrumOffsetsList.add(i + 1);
                newline = false;
            }
        }
        spectrumCount = spectrumOffsetsList.size();
        spectrumOffsets = new int[spectrumCount];
        // Allocate arrays.
        compoundNumbers = new int[spectrumCount];
        precursorMasses = new double[spectrumCount];
        charges = new byte[spectrumCount];
        spectra = new PeakSpectrum[spectrumCount];
        retentionTimes = new float[spectrumCount];
        precursorIntensities = new float[spectrumCount];

        // save all positions of spectra
        for (int i = 0; i < spectrumCount; i++) {
            spectrumOffsets[i] = spectrumOffsetsList.get(i);
        }

        // Parse the spectra.
        ArrayList<Future<?>> futures = new ArrayList<>();
        // Spectra are split into 2 * threadCount contiguous ranges with long arithmetic. The last
        // range ends at spectrumCount, and no two tasks share an index, so the result arrays need
        // no locking.
        for (int t = 0; t < (threadCount) * 2; t++) {  // parse spectra in parallel
            futures.add(es.submit(new Runnable() {
                // An anonymous class cannot take constructor arguments, so with() sets these
                // fields and returns the same object for submit.
                MgfReader reader;
                int start, stop;
                @Override
                public void run() {
                    // Parse tokens, MZ/intensity pairs.
                    float[] data1 = new float[1024];
                    // data1 is reused across spectra within a task and only ever grows. Each
                    // spectrum runs to the next spectrum's start, and the last one runs to the
                    // file length.
                    for (int i = start; i < stop; i++) {
                        // Get the boundaries of the current spectrum.
                        final int spectrumEnd = i == reader.spectrumCount - 1 ? (int)reader.file.length() : reader.spectrumOffsets[i + 1];
                        // Scan for ends of lines.
                        ArrayList<Integer> lineOffsets = new ArrayList<>();
                        boolean hasEquals = false;
                        lineOffsets.add(reader.spectrumOffsets[i]);
                        // Header lines are the ones containing '='. The scan stops at the first
                        // newline ending a line without one, which is the first peak line.
                        // lineOffsets then holds the spectrum start plus each header line's
                        // newline.
                        for (int j = reader.spectrumOffsets[i]; j < spectrumEnd; j++) {
                            if (reader.data[j] == (byte)'\n') {
                                if (!hasEquals)
                                    break;
                                hasEquals = false;
                                lineOffsets.add(j);
                            }
                            else if (reader.data[j] == '=')
                                hasEquals = true;
                        }
                        String title = "";
                        // Parse lines one by one.
                        for (int j = 1; j < lineOffsets.size(); j++) {
                            // Each header line spans two consecutive entries, and trim drops the
                            // leading newline that those entries include.
                            String line = new String(reader.data, lineOffsets.get(j - 1), lineOffsets.get(j) - lineOffsets.get(j - 1)).trim();
                            if (line.startsWith("TITLE=")) {
                                title = line.substring(6).trim();
                            } else if (line.startsWith("CHARGE=")) {
                                // to handle charges like 3+
                                try {
                                    // A trailing sign as in "3+" is removed. A bare "3" is parsed
                                    // as is.
                                    reader.charges[i] = Byte.parseByte(line.substring(7).replaceAll("[+-]$", ""));
                                } catch (NumberFormatException ex) {
                                    // A charge that fails to parse becomes 0. The sign is stripped
                                    // either way, so 2- also gives 2.
                                    reader.charges[i] = 0;
                                }
                            } else if (line.startsWith("PEPMASS=")) {
                                // The first whitespace field is the precursor m/z. An optional
                                // second field is its intensity, which stays 0 when absent.
                                reader.precursorMasses[i] = Double.parseDouble(line.substring(8).split("[ \t]+")[0]);
                                if(line.substring(8).split("[ \t]+").length > 1)
                                    reader.precursorIntensities[i] = Float.parseFloat(line.substring(8).split("[ \t]+")[1]);
                            } else if (line.startsWith("RTINSECONDS=")) {
                                // Seconds are stored as minutes: 1234.5 s gives 20.575.
                                reader.retentionTimes[i] = Float.parseFloat(line.substring(12)) / 60;
                            }
                        }
                        // Parse tokens, MZ/intensity pairs.
                        int nextOffset = lineOffsets.get(lineOffsets.size() - 1) + 1;

                        StringBuilder str = new StringBuilder();
                        // Peak text runs from the first line without '=' up to the first byte pair
                        // EN, such as the start of an END IONS line.
                        while (!(reader.data[nextOffset] == 'E' && reader.data[nextOffset+1] == 'N'))
                            str.append((char) reader.data[nextOffset++]);
                        String[] tokens;
                        tokens = str.toString().trim().split("[\n\r]+");

                        // Two floats are needed per line. Example: 700 peak lines need 1400
                        // floats, so an array of 1024 doubles once to 2048.
                        while (data1.length < tokens.length * 2)
                            data1 = new float[data1.length * 2];
                        int index = 0;
                        for (int j = 0; j < tokens.length; j++) {
                            // Each non-blank line gives m/z then intensity as its first two
                            // whitespace fields, and extra fields are ignored.
                            if (!tokens[j].trim().isEmpty()) {
                                String[] mzIntArray = tokens[j].trim().split("[ \t]+");
                                // Values are written at index, which counts only non-blank
                                // lines, so the stored pairs stay contiguous.
                                data1[index] = Float.parseFloat(mzIntArray[0]);
                                data1[index + 1] = Float.parseFloat(mzIntArray[1]);
                                index += 2;
                            }
                        }

                        float ionMobility = -1;

                        // Get the compound number.
                        if (title.startsWith("Cmpd ")) {
                            // A Cmpd title must yield a compound number or the task throws. Ion
                            // mobility stays -1 when no 1/K0= value is present.
                            Matcher compoundMatcher = compoundPattern.matcher(title);
                            if (compoundMatcher.find()) {
                                reader.compoundNumbers[i] = Integer.parseInt(compoundMatcher.group(1));
                                Matcher ionMobilityMatcher = ionMobilityPattern.matcher(title);
                                if(ionMobilityMatcher.find())
                                    ionMobility = Float.parseFloat(ionMobilityMatcher.group(1));
                            } else
                                throw new RuntimeException("Could not get the Cmpd number from " + title);
                        } else {
                            //TODO better way to handle this?
                            if(title.split("\\.").length > 3) {
                                // Other titles need at least four dot-separated parts, and the
                                // third is parsed as the number: x.y.57.2 gives 57. A failure here
                                // ends the task and is rethrown by future.get below.
                                String[] tmp = title.split("\\.");
                                reader.compoundNumbers[i] = Integer.parseInt(tmp[2]);
                            }
                            else
                                throw new RuntimeException("Could not parse the MGF title: " + title);
                        }

                        // Process final peaks.
                        float[] finalMZs = new float[index / 2];
                        float[] finalIntensities = new float[index / 2];
                        int kept = 0;
                        for (int j = 0; j < index; j += 2) {
                            // A peak is kept only if its intensity is above 0.001 and its m/z is
                            // above 10. finalMZs and finalIntensities share indexes.
                            if (data1[j + 1] > 0.001 && data1[j] > 10) {  // ignore peaks under 10 m/z
                                finalMZs[kept] = data1[j];
                                finalIntensities[kept] = data1[j + 1];
                                kept++;
                            }
                        }
                        // The arrays are cut down only when some peak was dropped.
                        if (kept < finalMZs.length) {
                            finalMZs = ArrayTrimmer.truncate(finalMZs, kept);
                            finalIntensities = ArrayTrimmer.truncate(finalIntensities, kept);
                        }
                        // Build the spectrum.
                        reader.spectra[i] = new PeakSpectrum(
                                runName, reader.compoundNumbers[i], reader.compoundNumbers[i] + "", 0, reader.charges[i],
                                (byte) 2, reader.retentionTimes[i], 0, reader.precursorMasses[i],
                                reader.precursorIntensities[i], ionMobility, SearchParams.ActivationType.UNKNOWN, (byte) 0, "", 0,
                                finalMZs, finalIntensities, 0, 0, 0);
                    }
                }
                Runnable with(MgfReader reader, int start, int stop) {
                    this.reader = reader;
                    this.start = start;
                    this.stop = stop;
                    return this;
                }
            }.with(this, (int)((long)t * spectrumCount / (threadCount * 2)), (int)((long)(t + 1) * spectrumCount / (threadCount * 2)))));
        }
        // Get the spectra.
        for (Future<?> future : futures) {
            // get waits for each task and rethrows any task exception wrapped in
            // ExecutionException, which SneakyThrows lets escape parseSpectra without a throws
            // clause.
            future.get();
        }
    }
}
