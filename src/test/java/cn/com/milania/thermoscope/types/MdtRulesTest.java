package cn.com.milania.thermoscope.types;

import cn.com.milania.stubs.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The file format the captures and their labels are stored in: ROI records, the Label section,
 * the MDT's sections and the tail offsets that locate them.
 */
@RunWith(RobolectricTestRunner.class)
public class MdtRulesTest {

    private static void rejected(Runnable parse) {
        try {
            parse.run();
            fail("accepted");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void roiRecordsAndLabelSectionRoundTripThroughBytes() {
        ROI rect = new ROI(RoiType.RoiRect, 1, 36500, 21000, 25000, 330, 12, 10, 20, 30, 5, 0xFF00FF00,
                0.95f, -1000, 80000, "Rt1".getBytes());
        ROI point = new ROI(RoiType.RoiPoint, 0, 30000, 30000, 30000, 3210, 3210, 10, 20, 10, 20, 0, 1f, 0, 0,
                "Pt1".getBytes());
        byte[] bytes = rect.toBytes();
        assertEquals(256, bytes.length);
        ROI back = new ROI(bytes);
        assertEquals(RoiType.RoiRect, back.getRoiType());
        assertEquals(Arrays.asList(1, 36500, 21000, 25000, 330, 12, 10, 20, 30, 5, 0xFF00FF00, -1000, 80000),
                Arrays.asList(back.getTargetType(), back.getMaxTemp(), back.getMinTemp(), back.getAveTemp(),
                        back.getMaxPos(), back.getMinPos(), back.getX0(), back.getY0(), back.getX1(), back.getY1(),
                        back.getColor(), back.getLowerAlarmTemp(), back.getUpperAlarmTemp()));
        assertEquals(0.95f, back.getEmissivity(), 0);
        assertArrayEquals(Arrays.copyOf("Rt1".getBytes(), 64), back.getName());

        Label label = new Label();
        label.setLabel(new ROI[]{point, rect});
        Label parsed = new Label(label.toBytesWithPadding());
        assertEquals(2, parsed.getRoiNum());
        assertEquals(RoiType.RoiPoint, parsed.getLabel()[0].getRoiType());
        assertEquals(3210, parsed.getLabel()[0].getMaxPos());
        assertEquals("Rt1", new String(parsed.getLabel()[1].getName()).trim());
        // a section sized for more ROIs than it holds is written back as it was read
        byte[] roomy = Arrays.copyOf(label.toBytesWithPadding(), 144 + 768);
        ByteBuffer.wrap(roomy).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 768);
        assertArrayEquals(roomy, new Label(roomy).toBytesWithPadding());

        rejected(() -> new ROI(Arrays.copyOf(bytes, 255)));
        bytes[0] = 5;   // past RoiEllipse (4)
        rejected(() -> new ROI(bytes));
        byte[] section = label.toBytesWithPadding();
        section[12] = 3;   // three ROIs in a section sized for two
        rejected(() -> new Label(section));
    }

    @Test
    public void mdtSectionsRoundTripWithTailOffsetsAndInvalidTailsAreRejected() throws Exception {
        ROI point = new ROI(RoiType.RoiPoint, 0, 30000, 30000, 30000, 0, 0, 0, 0, 0, 0, 0, 1f, 0, 0, "Pt1".getBytes());
        Label label = new Label();
        label.setLabel(new ROI[]{point});
        MDT mdt = new MDT(new byte[]{1, 2, 3, 4, 5}, new DDT(8, new byte[]{9, 8, 7, 6, 5, 4, 3, 2}), null, label,
                new TextNote(4, "note".getBytes()), null, null);
        byte[] bytes = mdt.toBytesWithPadding();   // makes its own tail
        // jpg 5 + 3 padding, ddt 136 + 8, no visible, label 144 + 256, text 136 + 4, no audio, tail 152
        assertEquals(8 + 144 + 400 + 140 + 152, bytes.length);
        Tail tail = new Tail(Arrays.copyOfRange(bytes, bytes.length - 152, bytes.length));
        assertEquals(Arrays.asList(8, 0, 152, 552, 0), Arrays.asList(tail.getDdtSectionOffset(),
                tail.getVisibleSectionOffset(), tail.getLabelSectionOffset(), tail.getTextSectionOffset(),
                tail.getAudioSectionOffset()));

        MDT parsed = new MDT(bytes);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 0, 0, 0}, parsed.getmJPG());
        assertArrayEquals(new byte[]{9, 8, 7, 6, 5, 4, 3, 2}, parsed.getmDDT().getDdt());
        assertNull(parsed.getmVisible());
        assertNull(parsed.getmAudioNote());
        assertEquals("Pt1", new String(parsed.getmLabel().getLabel()[0].getName()).trim());
        assertEquals("note", new String(parsed.getmTextNote().getTextNote()));

        // a section taken out: the later ones move up
        parsed.setmLabel(null);
        MDT again = new MDT(parsed.toBytesWithPadding());
        assertEquals(152, again.getmTail().getTextSectionOffset());
        assertNull(again.getmLabel());
        assertEquals("note", new String(again.getmTextNote().getTextNote()));

        // a bare DDT has no tail and is read whole
        byte[] capture = Files.readAllBytes(Paths.get(AppStart.takeCaptures(AppStart.prepareHost(), 1).get(0)));
        byte[] ddt = new MDT(capture).getmDDT().getDdt();
        MDT bare = new MDT(ddt);
        assertEquals(2, bare.getMdtType());
        assertArrayEquals(ddt, bare.getmDDT().getDdt());
        // the DDT alone with its tail, taken from the bare DDT and from the capture with its JPG
        for (MDT from : new MDT[]{bare, new MDT(capture)}) {
            MDT raw = new MDT(from.toRawDdtWithTailBytes());
            assertNull(raw.getmJPG());
            assertArrayEquals(ddt, Arrays.copyOf(raw.getmDDT().getDdt(), ddt.length));
        }

        // neither a tail nor a DDT; a tail whose label offset lies past the end
        rejected(() -> new MDT(new byte[300]));
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length - 152 + 12, bytes.length);
        rejected(() -> new MDT(bytes));
    }
}
