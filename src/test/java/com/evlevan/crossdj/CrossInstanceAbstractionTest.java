/*
 * Checks that listeners registered on the analyser target receive analysis events as typed calls
 * on ordinary methods of a plain object. A one-second-per-beat click track is analysed and the
 * reported tempo is checked. The recorder's arguments are checked in arrival order. Registering
 * the same end handler twice must still give one call per event. After unregistering, a second
 * analysis reaches only the newly registered object and leaves the old one's record untouched.
 */
package com.evlevan.crossdj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget.ANALYSER;
import static com.evlevan.crossdj.TestSupport.clickTrack;
import static com.evlevan.crossdj.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CrossInstanceAbstractionTest {

    /**
     * Keeps every callback argument, boxed, in arrival order. The list is copy-on-write so
     * callbacks can add to it while the test thread polls and reads it.
     */
    public static class Recorder {
        final List<Object> calls = new CopyOnWriteArrayList<Object>();

        public void onEnd(int status) {
            calls.add(status);
        }

        public void onPosition(double position) {
            calls.add(position);
        }
    }

    @Test
    public void eventsReachEachRegisteredMethodOnceWithTypedArgumentsUntilUnregistered() throws Exception {
        CrossInstanceAbstraction cross = new CrossInstanceAbstraction();
        Recorder recorder = new Recorder();
        cross.registerListener(ANALYSER, "end", "Recorder", "onEnd", "(I)V", recorder);
        // This is a repeat of the previous registration. The count of 12 below holds only if it
        // adds no second end call per event.
        cross.registerListener(ANALYSER, "end", "Recorder", "onEnd", "(I)V", recorder);
        cross.registerListener(ANALYSER, "position", "Recorder", "onPosition", "(D)V", recorder);
        File wav = clickTrack(new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.wav"), 100, 3);
        cross.analyseTrack(wav.getPath(), "1");
        waitFor(() -> recorder.calls.contains(1));
        assertEquals(100f, cross.getAnalysedBpm(), 0.01f);
        // The first event must be position 0.0 and the next-to-last position 1.0, with end status
        // 1 last. Together with the total of 12, that makes eleven position values and one status.
        assertEquals(Arrays.asList(0.0, 1.0, 1), Arrays.asList(recorder.calls.get(0),
                recorder.calls.get(recorder.calls.size() - 2), recorder.calls.get(recorder.calls.size() - 1)));
        assertEquals(12, recorder.calls.size());

        cross.unRegisterListener(ANALYSER, recorder);
        Recorder next = new Recorder();
        cross.registerListener(ANALYSER, "end", "Recorder", "onEnd", "(I)V", next);
        // No file exists at this path, so the new recorder must see exactly one end call with
        // status 0 and nothing else.
        cross.analyseTrack("/missing.wav", "2");
        waitFor(() -> next.calls.equals(Arrays.asList(0)));
        // The unregistered recorder still holds its 12 calls from the first run.
        assertEquals(12, recorder.calls.size());
    }
}
