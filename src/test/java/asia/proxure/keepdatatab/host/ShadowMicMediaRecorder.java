package asia.proxure.keepdatatab.host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Host side: Robolectric's recorder writes nothing. As a device's does from its microphone, this
 * one writes its output file on stop: the AMR header and a second of silent frames.
 */
@Implements(MediaRecorder.class)
public class ShadowMicMediaRecorder extends ShadowMediaRecorder {

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		try {
			FileOutputStream out = new FileOutputStream(getOutputPath());
			out.write("#!AMR\n".getBytes("US-ASCII"));
			for (int frame = 0; frame < 50; frame++) {
				out.write(new byte[] {0x7c});
			}
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
