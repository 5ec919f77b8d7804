import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

/**
 * Text field for a distance whose value is always returned in metres. Imperial text is
 * feet.inches, with the digits after the dot read as whole inches, so "5.06" is 5 ft 6 in.
 */
public class DofValueField extends TextField
{
    /**
     * lastValue is the unrounded value passed to setValue, and lastString the full text made from
     * it; getValue returns lastValue only while the field text still equals lastString.
     */
    private double lastValue;
    private String lastString;

    private String fieldName = "";

    /**
     * Shared by all fields, so one setDisplay call serves every instance; it must be set before
     * any getValue that shows an alert.
     */
    private static Display display;

    public static final int fieldLength = 8;

    // Precision multiplier for metric values.
    // A factor of 100 gives an accuracy of the
    // nearest 0.01 metres (1 cm)
    private static final double multiFactor = 100;

    private final String metricPostfix = " (m)";
    private final String imperialPostfix = " (ft.in)";

    private boolean metric = true;
    private final int POSTFIX_IMPERIAL = 2;
    private final int POSTFIX_METRIC = 1;
    private final int POSTFIX_NONE = 0;

    // Current postfix state of the label
    private int postFixState = POSTFIX_NONE;

    public static final int ROUND_NEAREST = 0;
    public static final int ROUND_UP = 1;
    public static final int ROUND_DOWN = 2;

    public DofValueField(int constraints)
    {
        super("","",fieldLength,constraints);
    }

    public void setDisplay(Display d)
    {
        display = d;
    }

    /**
     * Text of 8 characters or more keeps only its first 7, e.g. "12.34567" becomes "12.3456".
     */
    private String chopString(String str)
    {
        if (str.length() < fieldLength)
        {
            return str;
        }
        else
        {
            // Only the shown text is cut; lastString stays whole, so a cut value no longer matches
            // and is reparsed on the next getValue.
            return str.substring(0,fieldLength-1);
        }
    }

    /**
     * Returns metres, or NaN after showing an error alert that stays until dismissed. Parsed
     * results are not cached.
     */
    public double getValue()
    {
        // If the current string hasn't changed since it was
        // last set then we don't need to do any checking
        if (getString().equals(lastString))
        {
            return lastValue;
        }

        /////////////////////////////
        // Metric
        /////////////////////////////
        if (metric)
        {
            // The field is blank, warning!
            if (getString().length() == 0)
            {
                Alert al = new Alert(fieldName + " missing", fieldName + " value is missing", null, AlertType.ERROR);
                al.setTimeout(Alert.FOREVER);
                display.setCurrent(al);
                return Double.NaN;
            }

            try
            {
                return Double.parseDouble(getString());
            }
            catch (NumberFormatException e)
            {
                Alert al = new Alert(fieldName + " error", fieldName + " contains an incorrect value", null, AlertType.ERROR);
                al.setTimeout(Alert.FOREVER);
                display.setCurrent(al);
                return Double.NaN;
            }
        }

        /////////////////////////////
        // Imperial
        /////////////////////////////
        double retVal = 0;

        // Get the position of the "." and make sure it exists
        int lPos = getString().indexOf(".");

        // No . : Treat the field as a number of feet.
        // If not we treat it as feet and inches
        if (lPos == -1)
        {
            try
            {
                return Double.parseDouble(getString()) * 0.3048;
            }
            catch (NumberFormatException e)
            {
                Alert al = new Alert(fieldName + " error", fieldName + " contains an incorrect value", null, AlertType.ERROR);
                al.setTimeout(Alert.FOREVER);
                display.setCurrent(al);
                return Double.NaN;
            }
        }

        // The . is present with a feet/inches value
        try
        {
            // Retrieve feet component (if the first character isn't .)
            if (lPos > 0)
            {
                try
                {
                    retVal = Double.parseDouble(getString().substring(0, lPos));
                }
                catch (NumberFormatException e)
                {
                    Alert al = new Alert(fieldName + " error", fieldName + " (feet) contains an incorrect value", null, AlertType.ERROR);
                    al.setTimeout(Alert.FOREVER);
                    display.setCurrent(al);
                    return Double.NaN;
                }
            }

            try
            {
                // Add on the inches component
                String inchRet = getString().substring(lPos + 1);
                // Inches are divided by 12, not read as a decimal fraction: "5.06" gives 5.5 ft,
                // about 1.676 m. Inches are not limited to 11.
                retVal = retVal + (Double.parseDouble(inchRet) / 12);

                // Pad a single digit inch value to two digits,
                // e.g. 5.6 is shown as 5.06
                if (inchRet.length() == 1)
                {
                    // Padding keeps "5.6" (6 in) apart from "5.60", which reads as 60 in, i.e. 10
                    // ft.
                    setString(getString().substring(0, lPos) + ".0" + inchRet);
                }
            }
            catch (NumberFormatException e)
            {
                Alert al = new Alert(fieldName + " error", fieldName + " (inches) contains an incorrect value", null, AlertType.ERROR);
                al.setTimeout(Alert.FOREVER);
                display.setCurrent(al);
                return Double.NaN;
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            Alert al = new Alert(fieldName + " error", fieldName + " contains an incorrect value", null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            display.setCurrent(al);
            return Double.NaN;
        }

        // Convert feet into metres
        return (retVal * 0.3048);
    }


    public void setValue(double value, int roundRule)
    {
        // Metric
        if (metric)
        {
            lastValue = value;

            // Round to 2dp
            if (roundRule == ROUND_NEAREST)
            {
                // e.g. 1.234 becomes floor(123.4 + 0.5) / 100 = 1.23; any roundRule other than
                // ROUND_NEAREST or ROUND_UP rounds down.
                value = Math.floor((value * multiFactor) + 0.5) / multiFactor;
            }
            else if (roundRule == ROUND_UP)
            {
                value = Math.ceil((value * multiFactor)) / multiFactor;
            }
            else
            {
                value = Math.floor((value * multiFactor)) / multiFactor;
            }

            // Cast back to a string
            lastString = Double.toString(value);
        }

        // Imperial (feet and inches)
        else
        {
            lastValue = value;

            // Convert value in metres to value in inches
            double inches = value / (0.3048 / 12);

            // Round inches to a whole number for display
            if (roundRule == ROUND_NEAREST)
            {
                 // 0.3048 / 12 is 0.0254 m per inch, so 1.7 m is about 66.93 in; this rounds to
                 // 67, shown as "5.07".
                 inches = Math.floor(inches + 0.5);
            }
            else if (roundRule == ROUND_UP)
            {
                 inches = Math.ceil(inches);
            }
            else
            {
                 inches = Math.floor(inches);
            }

            // Retrieve the number of whole feet in the value
            int feet = (int)(inches / 12);

            // Calculate the number of inches
            int inch = (int)(inches - (feet * 12));

            // The text representing the number of inches in the value needs one zero padding if it's less than
            // 10
            if (inch < 10)
            {
                lastString = Integer.toString(feet) + ".0" + Integer.toString(inch);
            }
            else
            {
                lastString = Integer.toString(feet) + "." + Integer.toString(inch);
            }


        }

        // Set the new TextField value, note we "chop" the
        // string down into the correct size
        setString(chopString(lastString));
    }




    public void setToBlank()
    {
        // Clear the text field
        setString("");

        // Set last values to a known clear defaults
        lastValue = 0;
        // null never equals the field text, so the next getValue parses the empty field and raises
        // an alert.
        lastString = null;
    }


    public boolean getMetric()
    {
        // Return the current display type
        return metric;
    }

    /**
     * Only strips the other unit's postfix; no new postfix is added until setLabel runs again.
     */
    public void setMetric(boolean m)
    {
        // Set the metric flag
        // WARN: This doesn't convert the value, just the units it's measured in
        metric = m;

        // Get the current label
        String currentLabel = this.getLabel();


        // Check the current postfixing state so we don't
        // lose the original label
        if (metric && postFixState == POSTFIX_IMPERIAL)
        {
            // Remove the old postfix
            setLabel(currentLabel.substring(0, currentLabel.length() - imperialPostfix.length()));
        }

        if (!metric && postFixState == POSTFIX_METRIC)
        {
            // Remove the old postfix
            setLabel(currentLabel.substring(0, currentLabel.length() - metricPostfix.length()));
        }

    }

    /**
     * Only the first label given is kept as fieldName for alert titles; the == test holds while
     * fieldName is still its initial literal.
     */
    public void setLabel(String lab)
    {
        // We take from the first label
        // setLabel so postfixes don't
        // stack on one another causing
        // possible clipping
        if (fieldName == "")
        {
            fieldName = lab;
        }

        // Set the label with a postfix
        if (metric)
        {
            super.setLabel(lab + metricPostfix);
            postFixState = POSTFIX_METRIC;

        }
        else
        {
            super.setLabel(lab + imperialPostfix);
            postFixState = POSTFIX_IMPERIAL;
        }
    }

}
