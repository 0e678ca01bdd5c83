/*
 * Stand-in for the analyser of the device-side native audio engine, which cannot run off the
 * device. It analyses a 16-bit PCM WAV file on its own thread, reports "position" from 0 to 1 as
 * it reads, then "end" 1 with the tempo computed from the spacing of the file's beats, or "end" 0
 * when it is cancelled or cannot read the file.
 */
package standin.engine;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioEngine {

    public interface EventSink {
        void onEngineEvent(String event, double value);
    }

    private static final int POSITION_STEPS = 10;

    private final EventSink sink;
    private volatile float bpm;
    private AtomicBoolean currentRunCancelled = null;

    public AudioEngine(EventSink sink) {
        this.sink = sink;
    }

    public synchronized void analyse(final String path) {
        cancel();
        final AtomicBoolean cancelled = new AtomicBoolean();
        currentRunCancelled = cancelled;
        new Thread("analyser") {
            @Override
            public void run() {
                boolean done;
                try {
                    done = analyseFile(path, cancelled);
                } catch (Exception e) {
                    done = false;
                }
                sink.onEngineEvent("end", done && !cancelled.get() ? 1 : 0);
            }
        }.start();
    }

    public synchronized void cancel() {
        if (currentRunCancelled != null) {
            currentRunCancelled.set(true);
        }
    }

    public float getBpm() {
        return bpm;
    }

    private static String tag(ByteBuffer wav, int offset) {
        return new String(wav.array(), offset, 4, StandardCharsets.US_ASCII);
    }

    /**
     * A beat starts at the first sample that reaches half the file's peak, at least a fifth of a
     * second after the previous beat. The tempo comes from the median spacing of the beats.
     */
    private boolean analyseFile(String path, AtomicBoolean cancelled) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (!tag(wav, 0).equals("RIFF") || !tag(wav, 8).equals("WAVE")) {
            return false;
        }
        int channels = 0, sampleRate = 0, bits = 0, dataStart = -1, dataSize = 0;
        for (int chunk = 12; chunk + 8 <= wav.limit(); ) {
            int size = wav.getInt(chunk + 4);
            if (tag(wav, chunk).equals("fmt ") && wav.getShort(chunk + 8) == 1) {
                channels = wav.getShort(chunk + 10);
                sampleRate = wav.getInt(chunk + 12);
                bits = wav.getShort(chunk + 22);
            } else if (tag(wav, chunk).equals("data")) {
                dataStart = chunk + 8;
                dataSize = Math.min(size, wav.limit() - dataStart);
                break;
            }
            chunk += 8 + size + (size & 1);
        }
        if (bits != 16 || channels < 1 || sampleRate < 1 || dataStart < 0) {
            return false;
        }
        int frames = dataSize / (2 * channels);
        int peak = 0;
        for (int i = 0; i < frames * channels; i++) {
            peak = Math.max(peak, Math.abs(wav.getShort(dataStart + 2 * i)));
        }
        int minGap = sampleRate / 5;
        List<Integer> beats = new ArrayList<Integer>();
        int step = Math.max(1, frames / POSITION_STEPS);
        sink.onEngineEvent("position", 0);
        for (int frame = 0; frame < frames; frame++) {
            int amplitude = 0;
            for (int c = 0; c < channels; c++) {
                amplitude = Math.max(amplitude, Math.abs(wav.getShort(dataStart + 2 * (frame * channels + c))));
            }
            if (peak > 0 && amplitude * 2 >= peak && (beats.isEmpty() || frame - beats.get(beats.size() - 1) >= minGap)) {
                beats.add(frame);
            }
            if ((frame + 1) % step == 0 || frame + 1 == frames) {
                if (cancelled.get()) {
                    return false;
                }
                sink.onEngineEvent("position", (frame + 1) / (double) frames);
            }
        }
        if (beats.size() < 2) {
            return false;
        }
        List<Integer> spacings = new ArrayList<Integer>();
        for (int i = 1; i < beats.size(); i++) {
            spacings.add(beats.get(i) - beats.get(i - 1));
        }
        Collections.sort(spacings);
        bpm = (float) (60.0 * sampleRate / spacings.get(spacings.size() / 2));
        return true;
    }
}
