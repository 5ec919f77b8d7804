/*
 * Runs a depth-of-field calculator on a MIDP phone. One form holds the camera type, the lens, the
 * aperture, and the focus, near, far and hyperfocal fields, and menu commands drive the
 * calculations. commandAction first restores any labels an earlier calculation replaced, then
 * dispatches: calculateNearFar derives the near and far limits from a focus distance,
 * calculateDistAp searches for a focus (and if needed a smaller aperture) that covers a near-far
 * range, and the infinity command focuses at the hyperfocal distance. Settings and field text
 * persist in record 1 of the "DoF" record store, read by recoverData on the first startApp and
 * written by destroyApp in the same byte order.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Depth of field calculator MIDlet.
 *
 */
public class DoF extends MIDlet implements CommandListener {

    /**
     * Circle-of-confusion diameters in metres, for example 25.4e-6 is one thousandth of an inch.
     * Each index matches the same index in confusionStrings and confusionDetail, because
     * circleType's selected index is used to read all three.
     */
    double[] confusions = {50.8e-6, 25.4e-6, 25.4e-6, 25.4e-6, 12.7e-6,
                           15.24e-6, 25.4e-6, 16.7534e-6, 16.2993e-6, 8.3333e-6,
                           14.8217e-6, 10.0e-6, 12.7e-6, 10.0e-6, 12.7e-6, 15.24e-6,
                           25.4e-6, 50.8e-6};

    /**
     * Labels for the circleType popup, so their order fixes which confusion value each choice
     * selects.
     */
    String[] confusionStrings = {"35mm for TV", "35mm for Cinema",
                                 "16mm for TV",
                                 "Super16mm for TV",
                                 "Super16mm to 35mm",
                                 "16mm Film (ACM)",
                                 "35mm Film (ACM)",
                                 "SD (2/3) 4:3",
                                 "SD (2/3) 16:9",
                                  "HD (2/3)",
                                  "HVR-Z1",
                                  "Guild Kelly HD",
                                  "Guild Kelly 16mm",
                                  "CoC=10\u03BCm",
                                  "CoC=12.7\u03BCm 1/2000\"",
                                  "CoC=15.24\u03BCm 6/10000\"",
                                  "CoC=25.4\u03BCm 1/1000\"",  //\u03BCm  unicode for micrometres symbol
                                  "CoC=50.8\u03BCm 1/500\""
    };

    /**
     * Source notes used by the help and circle-of-confusion screens; an empty entry makes those
     * screens leave out the explanatory sentence.
     */
    String[] confusionDetail = {"from Paul Wheeler's book 'Practical Cinematography'",
                                "from Paul Wheeler's book 'Practical Cinematography'",
                                "from Paul Wheeler's book 'Practical Cinematography'",
                                "from Paul Wheeler's book 'Practical Cinematography'",
                                "from Paul Wheeler's book 'Practical Cinematography'",
                                "from the American Cinematographer Manual (7th edition)",
                                "from the American Cinematographer Manual (7th edition)",
                                "derived from the pixel size for 2/3in Standard Definition cameras with 4:3 CCDs",
                                "derived from the pixel size for 2/3in Standard Definition cameras with 16:9 CCDs",
                                "derived from the pixel size for 2/3in High Definition cameras with 16:9 CCDs",
                                "derived using tests on a Sony HVR-Z1",
                                "from the High Definition version of the Guild Kelly calculator. A depth of field calculator from the Guild of British Camera Technicians",
                                "from the 16mm version of the Guild Kelly calculator. A depth of field calculator from the Guild of British Camera Technicians",
                                "",
                                "",
                                "",
                                "",
                                ""

    };


    /**
     * Third-stop aperture labels, 30 entries, matched by index to realApertures, which startApp
     * fills with 2^(i/6), so index 3 is about 1.41 ("1.4"), index 9 about 2.83 ("2.8") and index
     * 27 about 22.6 ("22").
     */
    private final String[] apertures = {"1", "1 1/3", "1 2/3", "1.4",
                                        "1.4 1/3", "1.4 2/3", "2", "2 1/3",
                                        "2 2/3", "2.8", "2.8 1/3", "2.8 2/3",
                                        "4", "4 1/3", "4 2/3",
                                        "5.6", "5.6 1/3", "5.6 2/3", "8",  "8 1/3", "8 2/3",
                                        "11", "11 1/3", "11 2/3", "16", "16 1/3","16 2/3", "22","22 1/3", "22 2/3"
    };

    /**
     * Declared after apertures so that instance initialisation has already set the array when its
     * length is read; realApertures below is sized from this value.
     */
    private final int aperturesCount = apertures.length;

    /**
     * The selected index here is the index into confusions, confusionStrings and confusionDetail.
     */
    private ChoiceGroup circleType = new ChoiceGroup("Depth of Field for ", Choice.POPUP, confusionStrings, null);

    private DofValueField focus = new DofValueField(TextField.DECIMAL);

    private TextField lens = new TextField("Lens (mm)", "", 4, TextField.DECIMAL);

    /**
     * Hyperfocal distance is only ever written by the calculations, so this field cannot be
     * edited.
     */
    private DofValueField hyper = new DofValueField(TextField.UNEDITABLE);

    private DofValueField near = new DofValueField(TextField.DECIMAL);
    private DofValueField far = new DofValueField(TextField.DECIMAL);

    private ChoiceGroup ap = new ChoiceGroup("Aperture", Choice.POPUP,  apertures, null);

    /** commands displayed on the menu bar. */
    private final Command cmd_nearFar = new Command("Calc Near & Far", Command.OK, 1);
    private final Command cmd_distAp = new Command("Calc Focus", Command.OK, 1);
    private final Command cmd_setFocus = new Command("Inf in focus", Command.OK, 2);
    private final Command cmd_unitType = new Command("Feet/Metres", Command.OK, 8);
    private final Command cmd_help = new Command("Help", Command.HELP, 9);
    private final Command cmd_coc = new Command("Circle of Confusion", Command.HELP, 8);
    private final Command cmd_quit = new Command("Quit", Command.EXIT, 10);
    private final Command cmd_back = new Command("Back", Command.BACK, 1 );

    /**
     * Set by the constructor so startApp builds the form and restores saved data only once, even
     * though startApp runs again after each resume.
     */
    private boolean firstTime;
    public Display display;
    private Form mainForm;

    /**
     * Numeric f-numbers for each aperture label; filled in startApp before the form, and so any
     * calculation command, becomes available.
     */
    private double[] realApertures = new double[aperturesCount];

    private String recoveredString = "";

    /**
     * These flags record that a calculation replaced a field's label; commandAction uses them to
     * restore the normal label at the start of the next command.
     */
    private boolean farTextChanged = false;
    private boolean nearTextChanged = false;
    private boolean hyperTextChanged = false;
    private boolean apTextChanged = false;
    private boolean focusTextChanged = false;

    private Image separator;

    /**
     * Best focus distance, hyperfocal distance and aperture index found by the last
     * calculateDistAp run; applyFocus copies them into the form, so it is only meaningful after
     * such a run found a result.
     */
    private double bestFocus;
    private double bestHyper;
    private int bestAp;

    /**
     * Opened and closed separately inside recoverData and destroyApp.
     */
    private RecordStore storage = null;

    /**
     * Size of the persisted record buffer: 5 header bytes, then five strings each taking one
     * length byte plus two bytes per character.
     */
    private final int storSize = 255;

    /**
     * Maps bits 8 to 15 of i from 0..255 onto the signed byte range by subtracting 128; combine
     * reverses this. For i = 300 (0x012C) the result is 1 - 128 = -127.
     */
    private byte highByte(int i) {
        return (byte) (((i & 0xff00) >> 8)-128);
    }

    /**
     * Maps the low 8 bits into the signed byte range, so 300 gives 0x2C = 44, stored as 44 - 128 =
     * -84.
     */
    private byte lowByte(int i) {
        return (byte) ((i & 0x00ff)-128);
    }

    /**
     * Rebuilds a 16-bit value from the shifted bytes: with low = -84 and high = -127, (-84 + 128)
     * + ((-127 + 128) << 8) = 44 + 256 = 300.
     */
    private int combine(byte low, byte high) {
        return low+128 + ((high+128) << 8);
    }


    /**
     * Writes s into b starting at initPos as one length byte (length - 128) followed by each
     * character's low byte, then its high byte, and returns the next free position. Storing "50"
     * at position 5 writes 2 - 128 = -126, then two bytes for '5' and two for '0', and returns 10.
     */
    private int storeString(String s, byte[] b, int initPos) throws IllegalArgumentException {
        String trimmed;
        if (s.length()>255) {
            System.err.println("string '" + s + "' too long to store");
            trimmed = s.substring(0,255);
        } else {
            trimmed = s;
        }
        int pos = initPos;
        b[pos++] = (byte) (s.length()-128);

        for (int i=0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (pos > storSize) {
                throw new IllegalArgumentException("Internal error. Store size exceeded");
            }
            b[pos++] = lowByte(c);
            b[pos++] = highByte(c);
        }
        return pos;
    }

    /**
     * Reads one string in the format storeString writes, places it in recoveredString rather than
     * returning it, and returns the position just after it so calls can be chained.
     */
    private int recoverString(byte[] b, int initPos) throws IllegalArgumentException {
        StringBuffer s = new StringBuffer();
        int pos = initPos;
        // Adding 128 restores the length stored as length - 128, giving 0..255.
        int length = b[pos++] +128;
        for (int i=0; i < length; i++) {
            if ( pos > storSize ) {
                throw new IllegalArgumentException("Internal error. Store size exceeded");
            }
            // Java evaluates arguments left to right, so the first pos++ supplies the low byte and
            // the second the high byte, matching the write order in storeString.
            char c = (char) combine(b[pos++], b[pos++]);
            s.append(c);
        }
        recoveredString = s.toString();
        return pos;
    }

    /**
     * Index 12 of apertures is "4", so the defaults are f/4 with a 50 mm lens, the first camera
     * type, and metric units for all four distance fields.
     */
    private void defaultStartValues() {
            ap.setSelectedIndex(12, true);
            lens.setString("50");
            circleType.setSelectedIndex(0, true);  // choose first item
            focus.setMetric(true);
            near.setMetric(true);
            far.setMetric(true);
            hyper.setMetric(true);
    }

    /**
     * Restores the state saved by destroyApp, reading fields in exactly the order they were
     * written: aperture index, camera index, metric flag, then the lens, focus, near, far and
     * hyper strings.
     */
    private void recoverData () {
        try {

            storage = RecordStore.openRecordStore("DoF", true);
            // When record 1 does not exist yet, getRecord throws InvalidRecordIDException, a
            // RecordStoreException, so the catch below applies the defaults; the null branch
            // covers a record that exists but holds no data.
            byte[] b = storage.getRecord(1);
            if ( b == null ) { // the first run
                defaultStartValues();
                return;
            } else {
                // Both saved indices are two shifted bytes each, rebuilt with combine.
                ap.setSelectedIndex(combine(b[0], b[1]), true);
                circleType.setSelectedIndex(combine(b[2], b[3]), true);
                // destroyApp stores 1 for metric and 0 otherwise, and only the focus field's flag
                // is saved, so the same flag is applied to all four distance fields.
                boolean metric = b[4]>0;
                focus.setMetric(metric);
                near.setMetric(metric);
                far.setMetric(metric);
                hyper.setMetric(metric);
                // The five strings start after the two 2-byte indices and the metric byte.
                int index = 5;
                index = recoverString(b, index);
                lens.setString(recoveredString);
                index = recoverString(b, index);
                focus.setString(recoveredString);
                index = recoverString(b, index);
                near.setString(recoveredString);
                index = recoverString(b, index);
                far.setString(recoveredString);
                index = recoverString(b, index);
                hyper.setString(recoveredString);
            }
            storage.closeRecordStore();
        } catch (RecordStoreException rse) {
            defaultStartValues();
            return;
        }

    }


    /**
     * Saves the form state into record 1 and then ends the MIDlet; any record store failure skips
     * the save but still reaches notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) throws IllegalArgumentException {

        try {
            storage = RecordStore.openRecordStore("DoF", true);
            // Fixed-size buffer; only the first index bytes are written to the record, so unused
            // trailing bytes are not stored.
            byte[] b = new byte[storSize];
            if (b ==  null) return;
            int index=0;

            int n = ap.getSelectedIndex();
            b[index++] = lowByte(n);
            b[index++] = highByte(n);
            int z = circleType.getSelectedIndex();
            b[index++] = lowByte(z);
            b[index++] = highByte(z);

            // Single metric byte at offset 4, read back by recoverData as b[4] > 0.
            if (focus.getMetric() == true) b[index++] = 1; else b[index++] = 0;
            // The string order here must match the reads in recoverData.
            index = storeString(lens.getString(),b, index);
            index = storeString(focus.getString(),b, index);
            index = storeString(near.getString(),b, index);
            index = storeString(far.getString(),b, index);
            index = storeString(hyper.getString(),b, index);

            try {
                // On the first save record 1 does not exist, so setRecord throws
                // InvalidRecordIDException and the record is added instead; a new store hands out
                // 1 as its first record ID, which the check below expects.
                storage.setRecord(1, b, 0, index);
            } catch (InvalidRecordIDException e) {
                int n1 = storage.addRecord(b, 0, index);
                if (n1 != 1) {
                    throw new IllegalArgumentException("can not storage data into record one");
                }
            }



            storage.closeRecordStore();
        } catch (RecordStoreException rse) {}
        // Called on every path that gets past the record store handling, including the quit
        // command, which calls destroyApp directly.
        notifyDestroyed();
    }

    /**
     * Creating instance of display
     */
    public DoF() {
        if ( (confusions.length != confusionStrings.length) && (confusions.length != confusionDetail.length)) {
            System.out.println("Internal Error: Confusion arrays not the same length");
            return;
        }
        firstTime = true;
        // The display is passed to the focus field, which is the only distance field given it.
        display = Display.getDisplay(this);
        focus.setDisplay(display);

        try {
            // Loaded from the root of the application resources; if it fails, separator stays null
            // and the separator items below are built with no image.
            separator = Image.createImage("/separator.png");
        } catch (IOException ex1) {
            System.err.println("could not find image");
            separator = null;
        }

    }

    /** have to override abstract method from MIDLet */
    protected void startApp() {

        if (firstTime) {
            firstTime = false;

            // Runs before the labels are set and the form is built, so the restored indices, units
            // and strings are already in the items when they are appended.
            recoverData();

            focus.setLabel("Focus");
            hyper.setLabel("Hyper");
            near.setLabel("Near");
            far.setLabel("Far");

            /*
             * Creating a function with real numbers that correspond to the apertures
             * an array of possible apertures was also created.
             *
             */
            double x = 1.0;
            // Sixth root of two: six steps double the f-number, so each step is one third of a
            // stop, and x takes the values 1, 1.12, 1.26, 1.41 and so on for the 30 apertures.
            double rt2 = 1.122462048309373;

            for (int i=0; i < aperturesCount;i++) {
                realApertures[i] = x;
                x = x * rt2;
            }

            mainForm = new Form("Depth of Field");

            mainForm.addCommand(cmd_nearFar);
            mainForm.addCommand(cmd_distAp);
            mainForm.addCommand(cmd_setFocus);
            mainForm.addCommand(cmd_help);
            mainForm.addCommand(cmd_coc);
            mainForm.addCommand(cmd_quit);
            mainForm.addCommand(cmd_unitType);
            mainForm.setCommandListener(this);

            // Layout flags centre the separator and start it on its own line above the inputs.
            ImageItem separatorItem = new ImageItem("", separator, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE, "________");
            mainForm.append(separatorItem);

            circleType.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

            lens.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            ap.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            focus.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            near.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            far.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            hyper.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            mainForm.append(circleType);

            mainForm.append(lens);
            mainForm.append(ap);
            mainForm.append(focus);
            mainForm.append(near);
            mainForm.append(far);
            mainForm.append(hyper);
            ImageItem separatorItem2 = new ImageItem("", separator, ImageItem.LAYOUT_CENTER, "________");

            mainForm.append(separatorItem2);
        }
        // Reached on every call, so a resume after pause shows the main form again.
        display.setCurrent(mainForm);
    }

    /** have to override abstract method from MIDLet */
    protected void pauseApp() {
    }

    /**
     * NaN tells the overloaded method to read the distance from the Focus field instead of using a
     * given value.
     */
    public void calculateNearFar() {
        calculateNearFar(Double.NaN);
    }

    // Calculates the Near and Far distances
    public void calculateNearFar(double nfFocus) {

        // The camera type selects the circle-of-confusion diameter in metres.
        int n = circleType.getSelectedIndex();
        double confusion = confusions[n];

        double f = Double.parseDouble(lens.getString());

        if (f <= 0.0) {
            Alert a = new Alert("Lens focal length value", "Lens focal length value can not be zero or less", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
            return;
        }
        // Converts millimetres to metres so every term of the formulas below shares one unit; the
        // formulas treat u as metres too.
        f = f/1000;

        double u;  // focus distance in metres
        // Uses nfFocus when a caller passes a number; otherwise the Focus field supplies the
        // distance, and a NaN from it stops the calculation without an alert.
        if (Double.isNaN(nfFocus)) {
          u = focus.getValue();
        } else {
          u = nfFocus;
        }

        if ( Double.isNaN(u) ) return;

        if (u <= 0) {
            Alert a = new Alert("Focus", "Focus cannot be zero or less", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
            return;
        }

        // Hyperfocal distance w = f^2 / (N * c). With f = 0.05 m, index 12 (N = 4) and c = 25.4e-6
        // m, w = 0.0025 / 1.016e-4, about 24.6 m.
        double w  = f*f/(realApertures[ap.getSelectedIndex()]*confusion); // w is the hyper focal length
        // Near limit x = w*u / (w + (u - f)) and far limit y = w*u / (w - (u - f)). At u = 3 m
        // with the values above, d = 2.95, x is about 73.8 / 27.56 = 2.68 m and y about 73.8 /
        // 21.66 = 3.41 m.
        double d = u-f;
        double x = w*u/(w+d);
        double y = w*u/(w-d);

        hyper.setValue(w, DofValueField.ROUND_NEAREST);

        // A negative near limit replaces the value with a label change, and the flag makes the
        // next command restore the "Near" label.
        if (x < 0.0) {
            near.setToBlank();
            near.setLabel("Near is infinity");
            nearTextChanged = true;
        } else {
            near.setValue(x, DofValueField.ROUND_UP);
        }
        // Far counts as infinite when w - d is negative, when focus is at or beyond the hyperfocal
        // distance, or when the limit exceeds 1000, so focusing at exactly w always gives an
        // infinite far limit.
        if (y < 0.0 || u >= w || y > 1000) {
            far.setToBlank();
            far.setLabel("Far is infinity");
            farTextChanged = true;
        } else {
            far.setValue(y, DofValueField.ROUND_DOWN);
        }

    }

    /**
     * Finds the focus distance, and if needed the aperture, whose depth of field covers the Near
     * to Far range, validating the inputs first and showing an alert for each invalid case.
     */
    public void calculateDistAp() {
        double x= near.getValue();
        double y= far.getValue();
        double f = Double.parseDouble(lens.getString());

        if ( Double.isNaN(x) || Double.isNaN(y) ) {
            return;
        }
        if (x <= 0) {
            Alert a = new Alert("Near value", "Near value can not be zero or less", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
            return;
        }

        if (y <= 0) {
            Alert a = new Alert("Far value", "Far value can not be zero or less", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
            return;
        }

        if (f <= 0) {
            Alert a = new Alert("Lens focal length value", "Lens focal length value can not be zero or less", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
            return;
        }

        // This check also makes the step size below positive, so the focus loop advances towards
        // y.
        if ( y <= x ) {
            Alert a = new Alert("Near is further than far!", "Near value is bigger than the far value.", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
            return;
        }

        f = f/1000;


        int n = circleType.getSelectedIndex();
        double confusion = confusions[n];


        // Candidate focus distances run from near to far in steps of one fortieth of the range;
        // with near 2 m and far 4 m the step is 0.05 m.
        int steps = 40;
        double d = (y-x)/steps;
        double u;
        final double NO_VALUE = -1.0;
        double temp = NO_VALUE;
        double b;
        double z = 0.0;

        boolean changed = false;

        // The search starts at the user's aperture and moves to higher indices, which are larger
        // f-numbers and so give more depth.
        int start = ap.getSelectedIndex();

        // Try the selected aperture first, then progressively smaller ones until the range fits
        OUTER:
        while (true) {
            // Every candidate focus at the current aperture is tried, and the hyperfocal distance
            // and limits are computed with the same formulas as calculateNearFar.
            for (u=x; u <= y; u = u + d) {
                double w  = f*f/(realApertures[start]*confusion);
                b = w*u/(w+(u-f));
                z = w*u/(w-(u-f));
                // A candidate qualifies when its near limit is closer than the required near and
                // its far limit is beyond the required far or infinite (negative).
                if ( b < x && (z> y || z < 0)) {
                    double rating;
                    // The rating is the surplus depth beyond the required range, and the smallest
                    // wins; an infinite far limit adds 1000000, so any finite covering solution is
                    // preferred over one reaching infinity.
                    if (z < 0) {
                        rating = x - b  + 1000000;
                    } else {
                        rating = (x-b) + (z-y);
                    }

                    if (temp == NO_VALUE || rating < temp ) {
                      temp = rating;
                      bestAp = start;
                      bestFocus = u;
                      bestHyper = w;
                    }
                }
            }
            // Stops at the first aperture that has any qualifying focus; otherwise tries the next
            // third stop, and running past the last aperture leaves temp at NO_VALUE.
            if (temp != NO_VALUE) break;
            start++;
            if (start >= aperturesCount) break OUTER;
            changed = true;
            if (changed == false) break OUTER;
        } // OUTER

        if (temp == NO_VALUE) {
            Alert a = new Alert("Depth too big", "This depth of field can not be obtained with available apertures", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
        } else {
            // When the aperture had to change, ClosingAlert is given the best focus, the aperture
            // label and the unit mode and is shown with go(); when the selected aperture sufficed,
            // the focus and hyper fields are filled in directly.
            ClosingAlert ca = new ClosingAlert(bestFocus, apertures[bestAp], focus.getMetric(), this);
            if (changed) {
                ca.go();
            } else {
                focus.setValue(bestFocus, DofValueField.ROUND_NEAREST);
                hyper.setValue(bestHyper, DofValueField.ROUND_NEAREST);
            }
        }


    }

    /**
     * Responding to the menu commands
     *
     * @param com The Command issuing the Event
     * @param dis the Displayable to which the menu item is attached
     */
    public void commandAction(Command com , Displayable dis){
        // Restores any labels replaced by the previous calculation before handling the new
        // command, so "Calculated ..." and "... is infinity" labels last until the next menu
        // choice.
        if (farTextChanged) {
            far.setLabel("Far");
            farTextChanged = false;
        }

        if (nearTextChanged) {
            near.setLabel("Near");
            nearTextChanged = false;
        }

        if (hyperTextChanged) {
            hyper.setLabel("Hyper");
            hyperTextChanged = false;
        }

        if (apTextChanged) {
            ap.setLabel("Aperture");
            apTextChanged = false;
        }

        if (focusTextChanged) {
            focus.setLabel("Focus");
            focusTextChanged = false;
        }

        // Each calculation command sets its labels and flags before calculating; calculateNearFar
        // may then replace the near and far labels again with infinity text.
        if (com == cmd_nearFar) {
            if (lens.getString().length() == 0) {
                Alert a = new Alert("Lens", "Lens box should contain values to proceed", null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
                return;
            }
            near.setLabel("Calculated Near");
            far.setLabel("Calculated Far");
            hyper.setLabel("Calculated Hyper");
            farTextChanged = true;
            nearTextChanged = true;
            hyperTextChanged = true;
            calculateNearFar();
        } else if (com == cmd_distAp) {
            // Both fields must be non-empty before calculateDistAp reads them.
            if (near.getString().length() == 0 || far.getString().length() == 0  )  {
                Alert a = new Alert("Near and Far", "Near and Far boxes should contain values to proceed", null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
                return;
            }

            if (lens.getString().length() == 0) {
                Alert a = new Alert("Lens", "Lens box should contain values to proceed", null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
                return;
            }

            hyper.setLabel("Calculated Hyper");
            focus.setLabel("Calculated Focus");
            hyperTextChanged = true;
            focusTextChanged = true;

            calculateDistAp();
        } else if (com == cmd_setFocus) {
            // Focuses at the hyperfocal distance, which gives the closest focus that still keeps
            // infinity sharp; the near limit then comes out at about half that distance.
            int n = circleType.getSelectedIndex();
            double confusion = confusions[n];

            if (lens.getString().length() == 0) {
                Alert a = new Alert("Lens", "Lens box should contain values to proceed", null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
                return;
            }

            double f = Double.parseDouble(lens.getString());
            if (f <= 0.0) {
                Alert a = new Alert("Lens focal length value", "Lens focal length value can not be zero or less", null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
                return;
            }

            f = f/1000;

            int apIndex = ap.getSelectedIndex();
            // Same hyperfocal formula as calculateNearFar, with the focal length converted to
            // metres.
            double focal = f*f/(realApertures[apIndex]*confusion);
            focus.setValue(focal, DofValueField.ROUND_NEAREST);
            near.setLabel("Calculated Near");
            far.setLabel("Calculated Far");
            hyper.setLabel("Calculated Hyper");
            focus.setLabel("Calculated Focus");
            farTextChanged = true;
            nearTextChanged = true;
            hyperTextChanged = true;
            focusTextChanged = true;

            // Passes the exact computed distance instead of re-reading the Focus field, so
            // calculateNearFar sees u equal to w and reports Far as infinity.
            calculateNearFar(focal);

        } else if (com == cmd_unitType) {
            // Each distance field toggles its own unit flag, and its value is blanked so a number
            // entered in the old unit is not read in the new one.
            focus.setMetric(!focus.getMetric());
            near.setMetric(!near.getMetric());
            far.setMetric(!far.getMetric());
            hyper.setMetric(!hyper.getMetric());
            focus.setToBlank();
            near.setToBlank();
            far.setToBlank();
            hyper.setToBlank();
        } else if (com == cmd_help) {
            Form form = new Form("Help");

            String s = "";

            s = s + "This application calculates depth of field for motion film and video cameras. Given the settings on the lens, it will calculate the closest and furthest points from the camera that are in focus.\n";

            s = s + "\n";
            s = s + "\n";
            s = s + "\n";
            s = s + "- Calculating Near and Far Values\n";
            s = s + "\n";
            s = s + "1. Click on the menu item \"Feet/Metres\" to choose between imperial or metric measurements. The application indicates what mode it is in by having (m) or (ft.in) by the focus, near and far values. Feet and Inches are entered with a dot between them. For example\n";
            s = s + "  6 foot 1 inch is entered as 6.01 or 6.1\n";
            s = s + "  6 foot 10 inches is entered as 6.10\n";

            s = s + "\n";
            s = s + "2. Click on the \"Depth of Field for\" choice box and choose the type of film or video camera being used. See below for a more detailed explanation of choices available.\n";

            s = s + "\n";
            s = s + "3. Go to the Lens box and put in the focal length of the lens being used on the camera. This value is always in millimetres (mm).\n";

            s = s + "\n";
            s = s + "4. Go to the Aperture box and click on it to choose the lens aperture that is being used on the camera.\n";

            s = s + "\n";
            s = s + "5. Go to the Focus box and enter the distance the lens is focused to.\n";

            s = s + "\n";
            s = s + "6. In the menu, click on \"Calc Near & Far\"\n";
            s = s + "\n";

            s = s + "7. The Near, Far and Hyper boxes are filled in with the calculated distances which are in focus.\n";

            s = s + "\n";
            s = s + "\n";
            s = s + "\n";

            s = s + "- Calculating Focus\n";
            s = s + "\n";
            s = s + "1. Follow steps 1, 2, 3 and 4 in the section \"Calculating Near and Far Values\" above.\n";
            s = s + " (choose metric or imperial, enter a camera type, a lens and aperture values)\n";
            s = s + "\n";

            s = s + "2. Go to the Near box and enter the distance near the camera required to be in focus.\n";
            s = s + "\n";

            s = s + "3. Go to the Far box and enter the distance furthest from the camera required to be in focus.\n";
            s = s + "\n";

            s = s + "4. In the menu, click on \"Calc Focus\"\n";
            s = s + "\n";

            s = s + "5. If the depth of field is achievable with the given aperture, then the Focus box is filled in with the distance to set the camera lens to. The near and far points will also be in focus. \n";
            s = s + "\n";

            s = s + "If the depth of field is not achievable with the given aperture, then the calculator will display the required aperture and focus values necessary to achieve the depth of field.\n";
            s = s + "\n";

            s = s + "\n";
            s = s + "\n";
            s = s + "- Keeping Infinity in Focus\n";
            s = s + "\n";

            s = s + "Once a Lens and Aperture have been specified, click on the menu item \"Inf in Focus\". \n";
            s = s + "\n";

            s = s + "The Focus box will now indicate the lens focus setting that is nearest the camera while keeping infinity in focus.\n";
            s = s + "\n";

            s = s + "The Near box is filled with the distance nearest the camera that is in focus.\n";
            s = s + "\n";
            s = s + "\n";

            s = s + "- Circle of Confusion\n";
            s = s + "\n";

            s = s + "The circle of confusion is used in calculating depth of field. This menu option shows its numerical value and its origin. \n";
            s = s + " \n";
            s = s + "\n";

            s = s + "- Camera Types\n";
            s = s + "\n";

            s = s + "The following camera types are available:\n";
            s = s + "\n";

            // Builds one paragraph per camera type from the three index-matched arrays, leaving
            // out the "This is" wording when the detail text is empty.
            for (int i=0; i < confusions.length; i++) {
                // Metres times 1e9 gives thousandths of a micrometre; the int cast and division by
                // 1000 show the value with three decimals, for example 25.4e-6 gives 25400 and
                // then 25.4.
                int micrometres = (int) (confusions[i]*1000000000);
                // Metres divided by 0.3048 gives feet, times 12 gives inches, and the factor 1e6
                // gives millionths of an inch, so after division by 1000 the value is in
                // thousandths of an inch.
                int imperial = (int) (confusions[i]*12000000/0.3048);

                if (confusionDetail[i].length() == 0) {
                    s = s + confusionStrings[i] + ":\n  " + ( (double) micrometres/1000) + "\u03BCm or " + ( (double) imperial/1000) + "/1000\".\n\n";
                } else {
                    s = s + confusionStrings[i] + ":\nThis is " + confusionDetail[i] + " (" + ( (double) micrometres/1000) + "\u03BCm or " + ( (double) imperial/1000) + "/1000\").\n\n";
                }
            }



            form.append(new StringItem("Depth of Field Calculator Help\n", s));

            form.addCommand(cmd_back);
            form.setCommandListener(this);

            display.setCurrent(form);
        } else if (com == cmd_coc) {
            Form cform = new Form("Circle of Confusion");
            int n = circleType.getSelectedIndex();

            // Same unit conversions as the help text, applied to the selected camera type only.
            int micrometres = (int) (confusions[n]*1000000000);
            int imperial = (int) (confusions[n]*12000000/0.3048);

            StringItem coc = new StringItem("Cicle of Confusion\n","\nCurrent Circle of Confusion is for '" + confusionStrings[n] + "'. Its value is " + ( (double) micrometres/1000) + " micrometres or " + ( (double) imperial/1000) + " thousands of an inch.\n\n");


            // The source sentence is appended only when the selected type has detail text.
            if (confusionDetail[n].length()>0) {
                String message = "Its value is " + confusionDetail[n] + ".";

                coc.setText(coc.getText() + message);
            }



            cform.append(coc);
            cform.addCommand(cmd_back);
            cform.setCommandListener(this);

            display.setCurrent(cform);
        } else if (com == cmd_back) {
             // Back is attached only to the help and circle-of-confusion forms and returns to the
             // main form.
             display.setCurrent(mainForm);
        } else if (com == cmd_quit) {
             // Goes through destroyApp so the current settings are saved before the MIDlet ends.
             destroyApp(false);
        } else {
            return;
        }
        return;
    }

    /**
     * Copies the result of the last calculateDistAp search into the form, selects the aperture it
     * found, and relabels the aperture field, which the next command restores through
     * apTextChanged.
     */
    public void applyFocus() {
        focus.setValue(bestFocus, DofValueField.ROUND_NEAREST);
        hyper.setValue(bestHyper, DofValueField.ROUND_NEAREST);
        ap.setSelectedIndex(bestAp, true);
        ap.setLabel("Close to");
        apTextChanged = true;
    }
}
