/*
 * Shows a confirmation screen saying the aperture must be closed to the given f-number to reach
 * the wanted depth of field, with the recalculated focus distance in a read-only field. The
 * constructor casts whatever is current on the master's display to a Form and keeps it, so it must
 * run while that form is showing. go() then switches to the alert. Apply calls applyFocus on the
 * master and returns to the kept form, while Cancel returns without changes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ClosingAlert implements CommandListener
{

// Attributes ******************************************************************

private final Command cmd_apply =  new Command("Apply", Command.OK, 1);
/**
 * The BACK type lets the device place Cancel on its usual back key.
 */
private final Command cmd_cancel =  new Command("Cancel", Command.BACK, 1);

private Form oldForm;
private Display display;
private Form alertForm;
private StringItem closingText;
private StringItem applyText;
private String bestAp;
private DofValueField focus;
private DoF theMaster;

// Constructors ******************************************************************

  public ClosingAlert(double focValue, String bestAp, boolean metric, DoF theFather)
  {
    // Store the best aperture and the father DoF
    this.bestAp = bestAp;
    theMaster = theFather;

    // Get old form for return to the correct screen
    oldForm = (Form) theMaster.display.getCurrent();

    // Create form
    alertForm = new Form("Closing Aperture");

    // Create forms elements
    closingText = new StringItem("Closing Aperture:\n","To achieve this depth of field, the aperture needs to be closed to f/" + this.bestAp + ".");
    applyText = new StringItem("", "Apply these settings?");

    // Create the read-only focus field
    focus = new DofValueField(TextField.DECIMAL | TextField.UNEDITABLE);
    // The first label set also becomes the field's name in its error alert titles.
    focus.setLabel("Calculated new focus");

    closingText.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_SHRINK);
    applyText.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_SHRINK);
    focus.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_SHRINK);

    // Set metric and focus value to new focus
    focus.setMetric(metric);
    // Rounds to the nearest centimetre in metric, e.g. 2.346 becomes 2.35, or to the nearest whole
    // inch in imperial.
    focus.setValue(focValue, DofValueField.ROUND_NEAREST);

    alertForm.append(closingText);
    alertForm.append(focus);
    alertForm.append(applyText);

    alertForm.addCommand(cmd_apply);
    alertForm.addCommand(cmd_cancel);

    alertForm.setCommandListener(this);
  }

// Methods ******************************************************************

   public void go()
   {
      theMaster.display.setCurrent(alertForm);
   }

   public void commandAction(Command command, Displayable displayable)
   {
      // The apply button has been pressed
      if (command == cmd_apply)
      {
          // The master applies the new focus before the earlier form is shown again.
          theMaster.applyFocus();
          theMaster.display.setCurrent(oldForm);
          return;
      }

      // The cancel button has been pressed
      if (command == cmd_cancel)
      {
         theMaster.display.setCurrent(oldForm);
         return;
      } 
 }


}
