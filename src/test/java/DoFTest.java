/*
 * Drives the DoF MIDlet through MicroEmulator's headless host and checks what its main form and
 * follow-up screens show. start launches the host and polls until the main form is current. press
 * finds a menu command on the current screen by its label, fires it and polls until the screen
 * changes. alert builds on press to read and dismiss an alert. The tests share the MIDlet that
 * MIDletBridge currently holds, so each test calls start before touching the display, and end
 * destroys that MIDlet after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the DoF MIDlet on MicroEmulator's headless host and uses it as a user would:
 * fills the main form's items and presses its menu commands.
 */
public class DoFTest {

    // Items of the main form, in the order startApp appends them
    private static final int CAMERA = 1, LENS = 2, APERTURE = 3, FOCUS = 4, NEAR = 5, FAR = 6, HYPER = 7;

    /**
     * Goes through the static bridge, so it only returns a usable display after start has launched
     * a MIDlet.
     */
    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Form start(String... args) throws InterruptedException {
        // Given arguments replace the default array rather than adding to it, so a caller passing
        // options must also name the MIDlet, as the persistence test does.
        Headless.main(args.length == 0 ? new String[] {"DoF"} : args);
        Displayable d = display().getCurrent();
        // Polls at most 100 times, 50 ms apart (about five seconds), for the main form's title;
        // after that it returns whatever is current, so the cast below fails if another screen is
        // showing.
        for (int i = 0; i < 100 && (d == null || !"Depth of Field".equals(d.getTitle())); i++) {
            Thread.sleep(50);
            d = display().getCurrent();
        }
        return (Form) d;
    }

    /** Ends the MIDlet as the host does, so that what it saves stays in this test's record store. */
    @After
    public void end() throws Exception {
        // Runs after every test, so the next test's start launches a fresh MIDlet instead of
        // seeing this one.
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    /** Presses the current screen's menu command with this label and returns the screen it leads to. */
    private static Displayable press(String label) throws InterruptedException {
        DisplayAccess d = display();
        // Only the current screen's commands are searched, and the first command whose label
        // matches is the one fired.
        for (Object ui : d.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                Displayable before = d.getCurrent();
                // The screen that was current is passed as the command's source, as the MIDlet's
                // listener would receive it from a real key press.
                d.commandAction(c, before);
                // the host shows a new screen from its event queue: give it a second
                for (int i = 0; i < 20 && d.getCurrent() == before; i++) {
                    Thread.sleep(50);
                }
                return d.getCurrent();
            }
        }
        // An unknown label fails the test and names the screen that lacked it.
        throw new AssertionError("no command " + label + " on " + d.getCurrent().getTitle());
    }

    /** Presses a command that must answer with an alert, dismisses it and returns the alert's text. */
    private static String alert(String label) throws InterruptedException {
        Alert a = (Alert) press(label);
        // Dismissing the alert brings the previous screen back, so later presses act on the main
        // form again.
        press("OK");
        // Title and text are joined with ": ", the form the tests' expected strings use, e.g.
        // "Focus missing: Focus value is missing".
        return a.getTitle() + ": " + a.getString();
    }

    private static TextField text(Form f, int i) {
        return (TextField) f.get(i);
    }

    private static String selected(Form f, int i) {
        ChoiceGroup c = (ChoiceGroup) f.get(i);
        return c.getString(c.getSelectedIndex());
    }

    @Test
    public void startShowsTheFirstRunDefaults() throws Exception {
        Form f = start();
        assertEquals("Depth of Field", f.getTitle());
        // Item 0 is the image, which is why the item constants start at 1.
        assertNotNull(((ImageItem) f.get(0)).getImage());
        assertEquals("35mm for TV", selected(f, CAMERA));
        assertEquals("50", text(f, LENS).getString());
        assertEquals("4", selected(f, APERTURE));
        assertEquals("Focus (m)", text(f, FOCUS).getLabel());
        assertEquals("Hyper (m)", text(f, HYPER).getLabel());
    }

    @Test
    public void calcNearAndFar() throws Exception {
        Form f = start();
        text(f, FOCUS).setString("3");
        press("Calc Near & Far");
        assertEquals("2.42", text(f, NEAR).getString());
        assertEquals("3.94", text(f, FAR).getString());
        assertEquals("12.3", text(f, HYPER).getString());
        assertEquals("Calculated Near (m)", text(f, NEAR).getLabel());
    }

    @Test
    public void calcFocusWithTheSelectedAperture() throws Exception {
        Form f = start();
        text(f, NEAR).setString("2.5");
        text(f, FAR).setString("3.5");
        // The form coming back means the result fitted the selected aperture and no Closing
        // Aperture screen was needed.
        assertEquals(f, press("Calc Focus"));
        assertEquals("2.75", text(f, FOCUS).getString());
        assertEquals("12.3", text(f, HYPER).getString());
        assertEquals("4", selected(f, APERTURE));
    }

    @Test
    public void closingApertureCancelThenApply() throws Exception {
        Form f = start();
        text(f, NEAR).setString("2");
        text(f, FAR).setString("10");
        Form closing = (Form) press("Calc Focus");
        assertEquals("Closing Aperture", closing.getTitle());
        // Checks for the text past its start, so the suggested f/11 must appear somewhere after
        // the first character.
        assertTrue(((StringItem) closing.get(0)).getText().indexOf("f/11.") > 0);
        assertEquals("3.2", text(closing, 1).getString());

        // Cancel returns without changes: focus stays empty and the aperture keeps its earlier
        // value.
        assertEquals(f, press("Cancel"));
        assertEquals("", text(f, FOCUS).getString());
        assertEquals("4", selected(f, APERTURE));

        press("Calc Focus");
        // Apply copies the suggested focus and aperture onto the main form, which also changes the
        // hyperfocal result shown below.
        assertEquals(f, press("Apply"));
        assertEquals("3.2", text(f, FOCUS).getString());
        assertEquals("11", selected(f, APERTURE));
        assertEquals("Close to", f.get(APERTURE).getLabel());
        assertEquals("4.35", text(f, HYPER).getString());
    }

    @Test
    public void infinityInFocus() throws Exception {
        Form f = start();
        press("Inf in focus");
        assertEquals("12.3", text(f, FOCUS).getString());
        assertEquals("6.17", text(f, NEAR).getString());
        assertEquals("", text(f, FAR).getString());
        assertEquals("Far is infinity (m)", text(f, FAR).getLabel());
    }

    @Test
    public void feetAndInches() throws Exception {
        Form f = start();
        press("Feet/Metres");
        assertEquals("Focus (ft.in)", text(f, FOCUS).getLabel());
        // In feet mode an empty focus is reported as an incorrect value, not as a missing one as
        // in metres mode.
        assertEquals("Focus error: Focus contains an incorrect value", alert("Calc Near & Far"));
        text(f, FOCUS).setString("10.6");
        press("Calc Near & Far");
        // The entered value comes back with two-digit inches, so "10.6" (10 ft 6 in) is shown as
        // "10.06".
        assertEquals("10.06", text(f, FOCUS).getString());
        assertEquals("8.05", text(f, NEAR).getString());
        assertEquals("14.01", text(f, FAR).getString());
    }

    @Test
    public void helpAndBack() throws Exception {
        Form f = start();
        Form help = (Form) press("Help");
        assertEquals("Help", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().indexOf("Calculating Near and Far Values") > 0);
        assertEquals(f, press("Back"));
    }

    @Test
    public void circleOfConfusionAndBack() throws Exception {
        Form f = start();
        Form coc = (Form) press("Circle of Confusion");
        String s = ((StringItem) coc.get(0)).getText();
        assertTrue(s, s.indexOf("'35mm for TV'. Its value is 50.8 micrometres") > 0);
        assertTrue(s, s.indexOf("Paul Wheeler's book") > 0);
        assertEquals(f, press("Back"));
    }

    @Test
    public void quitSavesWhatTheNextStartRestores() throws Exception {
        // Removing the host's stored data first makes the saved values below come from this test
        // alone.
        delete(new File("target/home/.microemulator")); // the pom points user.home at target/home
        // "--rms file" keeps the record store on disk, so it outlives the MIDlet between the two
        // starts.
        Form f = start("--rms", "file", "DoF");
        press("Feet/Metres");
        ((ChoiceGroup) f.get(CAMERA)).setSelectedIndex(2, true);
        ((ChoiceGroup) f.get(APERTURE)).setSelectedIndex(15, true);
        text(f, LENS).setString("35");
        text(f, FOCUS).setString("8.06");
        // Quitting is what saves the settings; the second start in the same JVM then reads them
        // back.
        press("Quit");

        f = start("--rms", "file", "DoF");
        assertEquals("16mm for TV", selected(f, CAMERA));
        assertEquals("5.6", selected(f, APERTURE));
        assertEquals("35", text(f, LENS).getString());
        assertEquals("8.06", text(f, FOCUS).getString());
        assertEquals("Focus (ft.in)", text(f, FOCUS).getLabel());
    }

    @Test
    public void badInputIsAnsweredWithAnAlert() throws Exception {
        Form f = start();
        assertEquals("Focus missing: Focus value is missing", alert("Calc Near & Far"));
        text(f, NEAR).setString("5");
        text(f, FAR).setString("3");
        assertEquals("Near is further than far!: Near value is bigger than the far value.", alert("Calc Focus"));
        text(f, NEAR).setString("0.5");
        text(f, FAR).setString("1000");
        // A depth from 0.5 m to 1000 m is beyond what any listed aperture gives.
        assertEquals("Depth too big: This depth of field can not be obtained with available apertures", alert("Calc Focus"));
        text(f, LENS).setString("");
        assertEquals("Lens: Lens box should contain values to proceed", alert("Calc Near & Far"));

        text(f, LENS).setString("50");
        press("Feet/Metres");
        // A trailing dot leaves the inches part empty, which is rejected separately from a bad
        // feet value.
        text(f, FOCUS).setString("5.");
        assertEquals("Focus error: Focus (inches) contains an incorrect value", alert("Calc Near & Far"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // delete on a missing path just returns false.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
