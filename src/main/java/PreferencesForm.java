/*
 * Builds a preferences form from the settings held in Main.instance and copies the edits back only
 * when save is called. Nine checkboxes map by index to boolean settings, and "Show groups" is
 * stored inverted as flatList. The charset choice and text field are kept in step by
 * itemStateChanged and syncCharset. Moving the time zone gauge refreshes the shown time. The font
 * size choice rebuilds the current font with the same face and style.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PreferencesForm extends Form implements ItemStateListener {
   public ChoiceGroup optionsGroup = new ChoiceGroup("Font face", Choice.MULTIPLE);
   public ChoiceGroup fontSizeGroup;
   public ChoiceGroup charsetGroup;
   public TextField pollIntervalField;
   public TextField autoAwayField;
   public TextField autoNaField;
   public TextField charsetField;
   public StringItem currentTimeItem;
   public Gauge volumeGauge;
   public Gauge timeZoneGauge;

   public PreferencesForm() {
      super("Preferences");
      this.optionsGroup.append("Quiet mode", null);
      this.optionsGroup.append("Hide empty groups", null);
      this.optionsGroup.append("Hide offline contacts", null);
      this.optionsGroup.append("Show groups", null);
      this.optionsGroup.append("Vibrate", null);
      this.optionsGroup.append("Flash", null);
      this.optionsGroup.append("Cycle sound", null);
      this.optionsGroup.append("Show time", null);
      this.optionsGroup.append("Fullscreen (* for menu)", null);
      // These indices must match both the append order above and the flags read in save, so adding
      // an option means shifting all three places.
      this.optionsGroup.setSelectedIndex(0, Main.instance.silentMode);
      this.optionsGroup.setSelectedIndex(1, Main.instance.hideEmptyGroups);
      this.optionsGroup.setSelectedIndex(2, Main.instance.hideOfflineContacts);
      // Checked means grouped, so flatList is inverted here and inverted again in save.
      this.optionsGroup.setSelectedIndex(3, !Main.instance.flatList);
      this.optionsGroup.setSelectedIndex(4, Main.instance.vibrateEnabled);
      this.optionsGroup.setSelectedIndex(5, Main.instance.flashBacklight);
      this.optionsGroup.setSelectedIndex(6, Main.instance.cycleSound);
      this.optionsGroup.setSelectedIndex(7, Main.instance.showClock);
      this.optionsGroup.setSelectedIndex(8, Main.instance.fullScreen);
      this.append(this.optionsGroup);
      // The gauge exists only when a volume control is present; otherwise volumeGauge stays null
      // and save skips it.
      if (Main.instance.volumeControl != null) {
         this.volumeGauge = new Gauge("Volume", true, 5, 0);
         // The gauge runs from 0 to 5 and the stored level is 20 times that, so 60 shows as 3.
         // Levels between steps round down: 70 also shows as 3 and is saved back as 60.
         this.volumeGauge.setValue(Main.instance.volumeLevel / 20);
         this.append(this.volumeGauge);
      }

      this.charsetGroup = new ChoiceGroup("Charset", Choice.EXCLUSIVE);
      this.charsetGroup.append("ISO-8859-1", null);
      this.charsetGroup.append("CP1250", null);
      this.charsetGroup.append("CP1251", null);
      this.charsetGroup.append("Other", null);
      // This listener keeps the charset field and choice in step and refreshes the time preview.
      this.setItemStateListener(this);
      this.append(this.charsetGroup);
      this.charsetField = new TextField("Charset", Main.instance.charset, 32, TextField.ANY);
      this.append(this.charsetField);
      // Selects the entry matching the stored charset, or "Other" when the stored charset names
      // something else.
      this.syncCharset();
      this.fontSizeGroup = new ChoiceGroup("Font size", Choice.EXCLUSIVE);
      this.fontSizeGroup.append("Small", null);
      this.fontSizeGroup.append("Medium", null);
      this.fontSizeGroup.append("Large", null);
      // Each size is checked separately, and only the matching entry is selected.
      int fontSize = Main.instance.font.getSize();
      if (fontSize == Font.SIZE_SMALL) {
         this.fontSizeGroup.setSelectedIndex(0, true);
      }

      if (fontSize == Font.SIZE_MEDIUM) {
         this.fontSizeGroup.setSelectedIndex(1, true);
      }

      if (fontSize == Font.SIZE_LARGE) {
         this.fontSizeGroup.setSelectedIndex(2, true);
      }

      this.append(this.fontSizeGroup);
      // the gauge value is the time offset shifted by 23
      this.timeZoneGauge = new Gauge("Time zone", true, 46, Main.instance.timeOffset + 23);
      // The preview is set once here and is rewritten by itemStateChanged whenever the gauge
      // moves.
      this.currentTimeItem = new StringItem("Current Time", Main.formatTimeWithOffset(Calendar.getInstance(), 1));
      this.append(this.timeZoneGauge);
      this.append(this.currentTimeItem);
      // Each numeric field takes at most four characters.
      this.pollIntervalField = new TextField("Max. polling interval", String.valueOf(Main.instance.maxUpdateInterval), 4, TextField.NUMERIC);
      this.append(this.pollIntervalField);
      this.autoAwayField = new TextField("Auto away (minutes)", String.valueOf(Main.instance.autoAwayMinutes), 4, TextField.NUMERIC);
      this.append(this.autoAwayField);
      this.autoNaField = new TextField("Auto N/A (minutes)", String.valueOf(Main.instance.autoNaMinutes), 4, TextField.NUMERIC);
      this.append(this.autoNaField);
   }

   /**
    * Settings change only when this runs; leaving the form without calling it keeps the old
    * values.
    */
   public final void save() {
      Main.instance.font = this.buildFont();
      boolean[] flags = new boolean[this.optionsGroup.size()];
      this.optionsGroup.getSelectedFlags(flags);
      Main.instance.silentMode = flags[0];
      Main.instance.hideEmptyGroups = flags[1];
      Main.instance.hideOfflineContacts = flags[2];
      Main.instance.flatList = !flags[3];
      Main.instance.vibrateEnabled = flags[4];
      Main.instance.flashBacklight = flags[5];
      Main.instance.cycleSound = flags[6];
      Main.instance.showClock = flags[7];
      Main.instance.fullScreen = flags[8];
      if (this.volumeGauge != null) {
         // Scales the 0..5 gauge back to 0..100 in steps of 20.
         Main.instance.volumeLevel = this.volumeGauge.getValue() * 20;
      }

      // Removes the shift of 23, so gauge value 20 saves as -3.
      Main.instance.timeOffset = this.timeZoneGauge.getValue() - 23;

      // a field left empty keeps its old value, and the others are saved all the same
      try {
         // The charset is assigned before the parse, so it is kept even when the polling interval
         // is empty or not a number.
         Main.instance.charset = this.charsetField.getString();
         Main.instance.maxUpdateInterval = Integer.parseInt(this.pollIntervalField.getString());
      } catch (NumberFormatException ignored) {
      }
      try {
         Main.instance.autoAwayMinutes = Integer.parseInt(this.autoAwayField.getString());
      } catch (NumberFormatException ignored) {
      }
      try {
         Main.instance.autoNaMinutes = Integer.parseInt(this.autoNaField.getString());
      } catch (NumberFormatException ignored) {
      }

   }

   private Font buildFont() {
      // getSelectedIndex returns -1 when nothing is selected, and that case falls through to
      // medium, as index 1 does.
      int sizeIdx = this.fontSizeGroup.getSelectedIndex();
      int fontSize = Font.SIZE_MEDIUM;
      if (sizeIdx == 0) {
         fontSize = Font.SIZE_SMALL;
      }

      if (sizeIdx == 2) {
         fontSize = Font.SIZE_LARGE;
      }

      Font current = Main.instance.font;
      // Only the size changes; the face and style come from the font currently in use.
      return Font.getFont(current.getFace(), current.getStyle(), fontSize);
   }

   /**
    * The form calls this as the user edits a control, and each branch handles one control.
    */
   public final void itemStateChanged(Item item) {
      if (item == this.charsetGroup) {
         int sel = this.charsetGroup.getSelectedIndex();
         // "Other", the last entry, leaves the field to be typed in
         if (sel >= 0 && sel < this.charsetGroup.size() - 1) {
            // Choosing a named charset copies its label into the field, so index 1 writes CP1250.
            this.charsetField.setString(this.charsetGroup.getString(sel));
         }
      } else if (item == this.charsetField) {
         // Typing re-selects the matching entry, so typing cp1251 selects CP1251.
         this.syncCharset();
      } else if (item == this.timeZoneGauge) {
         // Uses the gauge's unsaved offset rather than timeOffset, so the preview follows the
         // gauge before anything is saved.
         this.currentTimeItem.setText(Main.formatTime(Calendar.getInstance(), 1, this.timeZoneGauge.getValue() - 23));
      }

   }

   // selects the matching charset entry, or the last one ("Other") if none matches
   private void syncCharset() {
      // Both sides are lowercased, so the comparison ignores case.
      String value = this.charsetField.getString().toLowerCase();

      int i;
      for (i = 0; i < this.charsetGroup.size(); i++) {
         if (this.charsetGroup.getString(i).toLowerCase().equals(value)) {
            this.charsetGroup.setSelectedIndex(i, true);
            return;
         }
      }

      // The loop ends with i equal to size(), so i - 1 is the last index.
      this.charsetGroup.setSelectedIndex(i - 1, true);
   }
}
