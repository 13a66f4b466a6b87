/*
 * Holds one snapshot of audio state and formats it in two ways: stream type, volume and maximum,
 * mute flag, audio mode, communication output device and available output devices. describe builds
 * a single line of text, and toDisplayRows builds labelled rows. Both take stream and mode names
 * from AudioStateUtil.
 */
package app.call;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class CallInfo {
    public final int streamType;
    public final int volume;
    public final int maxVolume;
    public final boolean muted;
    public final int audioMode;
    public final String communicationDevice;
    /**
     * Labels joined for the last display row; an empty list shows a fixed placeholder instead of
     * an empty value.
     */
    public final List outputDevices;

    public CallInfo(int streamType, int volume, int maxVolume, boolean muted, int audioMode, String communicationDevice, List outputDevices) {
        this.streamType = streamType;
        this.volume = volume;
        this.maxVolume = maxVolume;
        this.muted = muted;
        this.audioMode = audioMode;
        this.communicationDevice = communicationDevice;
        this.outputDevices = outputDevices;
    }

    /**
     * Appends, in this order: stream name, volume over maximum, an optional mute suffix, the
     * numeric mode with its name, a suffix when the mode is neither 2 nor 3, and the communication
     * device.
     */
    public final String describe() {
        List streamTypes = AudioStateUtil.streamTypes;
        String streamName = AudioStateUtil.streamName(this.streamType);
        String muteSuffix = muted ? " (\uc74c\uc18c\uac70)" : "";
        int audioMode = this.audioMode;
        String modeName = AudioStateUtil.modeName(audioMode);
        // Modes 2 and 3 get no suffix, and every other mode, including 0, is flagged in the text.
        String modeSuffix = audioMode != 2 && audioMode != 3 ? " \u2014 \ud1b5\ud654 \ubaa8\ub4dc \uc544\ub2d8" : "";
        StringBuilder builder = new StringBuilder();
        builder.append(streamName);
        builder.append(", \uc74c\ub7c9 ");
        builder.append(volume);
        builder.append("/");
        builder.append(maxVolume);
        builder.append(muteSuffix);
        builder.append(", \uc624\ub514\uc624 \ubaa8\ub4dc ");
        builder.append(audioMode);
        builder.append("(");
        builder.append(modeName).append(")").append(modeSuffix).append(", \ud1b5\uc2e0 \ucd9c\ub825 ");
        return builder.append(communicationDevice).toString();
    }

    /**
     * Returns five label/value pairs in fixed order: stream, volume, mode, communication output
     * and available outputs.
     */
    public final List toDisplayRows() {
        List streamTypes = AudioStateUtil.streamTypes;
        int streamType = this.streamType;
        String streamText = AudioStateUtil.streamLabel(streamType) + " \u00b7 " + AudioStateUtil.streamName(streamType);
        Pair streamRow = new Pair("\uc2a4\ud2b8\ub9bc", streamText);
        int volume = this.volume;
        boolean muted = this.muted;
        // The chained message is only tested against null, so all three cases get the same warning
        // mark: muted with volume 0, muted alone, or volume 0 alone. For example, volume 5 and not
        // muted gives no mark.
        String warning = (muted && volume == 0 ? "\uc774 \uc2a4\ud2b8\ub9bc\uc740 \uc74c\ub7c9 0\uc774\uace0 \uc74c\uc18c\uac70\uc785\ub2c8\ub2e4 \u2014 \ubb34\uc5c7\uc744 \uc7ac\uc0dd\ud574\ub3c4 \uc548 \ub4e4\ub9bd\ub2c8\ub2e4" : muted ? "\uc774 \uc2a4\ud2b8\ub9bc\uc740 \uc74c\uc18c\uac70\uc785\ub2c8\ub2e4 \u2014 \ubb34\uc5c7\uc744 \uc7ac\uc0dd\ud574\ub3c4 \uc548 \ub4e4\ub9bd\ub2c8\ub2e4" : volume == 0 ? "\uc774 \uc2a4\ud2b8\ub9bc\uc740 \uc74c\ub7c9\uc774 0\uc785\ub2c8\ub2e4 \u2014 \ubb34\uc5c7\uc744 \uc7ac\uc0dd\ud574\ub3c4 \uc548 \ub4e4\ub9bd\ub2c8\ub2e4" : null) != null ? "  \u26a0" : "";
        String volumeText = volume + " / " + maxVolume + warning;
        Pair volumeRow = new Pair("\ubcfc\ub968", volumeText);
        int audioMode = this.audioMode;
        // Unlike describe, this row labels both cases, with one suffix for modes 2 and 3 and
        // another for every other mode.
        String modeText = audioMode + " (" + AudioStateUtil.modeName(audioMode) + ")" + (audioMode != 2 && audioMode != 3 ? "  (\ud1b5\ud654 \ubaa8\ub4dc \uc544\ub2d8)" : "  (\ud1b5\ud654 \ubaa8\ub4dc)");
        Pair modeRow = new Pair("\uc624\ub514\uc624 \ubaa8\ub4dc", modeText);
        Pair outputRow = new Pair("\ud1b5\uc2e0 \ucd9c\ub825", communicationDevice);
        // Joins with comma and space, with no prefix, no suffix and limit -1 (no limit), so the
        // truncation text never appears.
        String labelText = CollectionsKt.joinToString(outputDevices, ", ", "", "", -1, "...", null);
        String labelsOrNone = labelText.length() == 0 ? "\uc5c6\uc74c" : labelText;
        return CollectionsKt.listOf(new Pair[]{streamRow, volumeRow, modeRow, outputRow, new Pair("\ucd9c\ub825 \uac00\ub2a5", labelsOrNone)});
    }
}
