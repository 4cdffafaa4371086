/*
 * Installs the named text styles that instant-message panes use for outgoing, incoming, status,
 * notification, time, link and spelling-error text. Each style's look is copied from a label built
 * from a skin template. The seven labels are static, are created on the first initialize call, and
 * are reused for every later pane. initialize adds a "normal" base style taken from the default
 * style context and derives every other style from it. It then lets the emoticon manager add its
 * own styles for the center's protocol; InstantMessageDocument reads the "url" and "error" styles
 * back to color links and misspellings.
 */
package qnext.peernode.message;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

// ------------------------------------------------------------------------
// This defines the initilization for various InstantMessage styles
// ------------------------------------------------------------------------
public final class InitializeStyles
{
  /**
   * Cached template labels shared by all panes; each is null until the first initialize call
   * resolves it.
   */
  private static InstanceLabel outgoing  = null;
  private static InstanceLabel incoming  = null;
  private static InstanceLabel status    = null;
  private static InstanceLabel notify_info = null;
  private static InstanceLabel time      = null;
  private static InstanceLabel url       = null;
  private static InstanceLabel spellerror  = null;

  // -----------------------------------------------------------------------
  // Find the label and create it if necessary
  // -----------------------------------------------------------------------
  private static InstanceLabel resolve(Skin skin, InstanceLabel instance, String template)
  { if (instance == null)
       instance = skin.utility.createTemplateLabel(template);
    // A label that is already set is returned unchanged, so it is kept even if a different skin is
    // passed later; the caller must store the result back into its field.
    return instance;
  }

  // -----------------------------------------------------------------------
  // Style with any extra parameters we might need to set
  // -----------------------------------------------------------------------
  private static void set(JTextPane control, String styleName, Style def, InstanceLabel template)
  { Style style = control.addStyle(styleName, def);
    // Only color, size, family, bold and italic come from the label; all other attributes are
    // inherited from def.
    StyleConstants.setForeground(style, template.getForeground());
    StyleConstants.setFontSize(style, template.getFont().getSize());
    StyleConstants.setFontFamily(style, template.getFont().getFamily());
    StyleConstants.setBold(style, template.getFont().isBold());
    StyleConstants.setItalic(style, template.getFont().isItalic());
  }

  // -----------------------------------------------------------------------
  // This updates a text pane so that it is set with proper styles for
  // different types of instant messages
  // -----------------------------------------------------------------------
  protected static void initialize(InstantMessageCenter center, JTextPane control)
  { Skin skin = center.getPeerMenuAPI().skin.getSkin();
    outgoing = resolve(skin, outgoing, "PNIM.Message.Outgoing");
    incoming = resolve(skin, incoming, "PNIM.Message.Incoming");
    status   = resolve(skin, status,   "PNIM.Message.Status");
    notify_info  = resolve(skin, notify_info,  "PNIM.Message.Notify.Info");
    time     = resolve(skin, time,     "PNIM.Message.Time");
    url      = resolve(skin, url,      "PNIM.Message.URL");
    spellerror = resolve(skin, spellerror, "PNIM.Message.SpellError");
    Style def = control.addStyle("normal", StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
    set(control, "message_out", def, outgoing);
    set(control, "message_in", def, incoming);
    set(control, "status", def, status);
    set(control, "notify_message", def, notify_info);
    set(control, "time", def, time);
    // Links take only the label's color plus an underline and keep def's font rather than the
    // label's.
    Style urlStyle = control.addStyle("url", def);
    StyleConstants.setForeground(urlStyle, url.getForeground());
    StyleConstants.setUnderline(urlStyle, true);
    // Misspelled words differ from def only in color; font attributes are not copied from the
    // label.
    Style errorStyle = control.addStyle("error", def);
    StyleConstants.setForeground(errorStyle, spellerror.getForeground());
    // Adds the emoticon styles for this center's protocol to the same pane.
    center.getPeerMenuAPI().getEmoticonManager().initializePaneStyles(center.getProtocolName(), control);
  }

}
