/*
 * Shows a thumbnail and proxy status for a media item or a title as a clickable label. One of the
 * reload methods fills the shared fields: the thumbnail image, the status string and, only when
 * the proxy is online, the proxy that can be previewed. paintComponent reads those fields to draw
 * the scaled thumbnail under the label's icon and a border coloured by status. The mouse handlers
 * swap in a hover icon and, on press, open a preview dialog for the stored proxy.
 */
package com.ixtaro.gui.media.proxy;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASProxy;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.list.media.ASMediaListRowWidget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public class ASProxyWidget extends ASLabel implements MouseListener {

  private static final long serialVersionUID = -7504739218018038979L;
  ASTitle title;
  ASMedia media;
  /**
   * Copy of the chosen proxy with added "variant" and "type" keys; it stays null unless a reload
   * found an "online" proxy, and every mouse handler checks it.
   */
  JSONObject previewable_proxy;
  /**
   * Null before any reload and empty when a PIC or VID media has no proxy; paintComponent picks
   * the border colour from it.
   */
  String status;
  Window parent;

  ImageIcon thumb_icon;
  /**
   * Icon shown before hovering, restored on exit; it is non-null only while the pointer is inside.
   */
  Icon icon_save;
  
  public ASProxyWidget(Window parent) {
    this(parent, null);
  }
  
  public ASProxyWidget(Window parent, ASMedia media) {
    this.parent = parent;
    previewable_proxy = null;
    addMouseListener(this);
    setHorizontalAlignment(SwingConstants.CENTER);
    setVerticalAlignment(SwingConstants.CENTER);
    // With no media, nothing is shown until a caller invokes one of the reload methods.
    if (media != null) {
      // Load later on the event dispatch thread
      SwingUtilities.invokeLater(
          new Runnable() {
            @Override
            public void run() {
              reload(media);
            }
          }
        );
    }
  }
  
  /**
   * Sets media before getProxy runs, because getProxy reads proxies from media when it is set and
   * otherwise from title.
   */
  public void reload(ASMedia media) {
    this.media = media;
    JSONObject proxy = null;
    // Pictures use proxy type 0 and videos type 1; other types skip the status step and keep
    // status unchanged.
    if (media.getType().equals("PIC") || media.getType().equals("VID")) {
      if (media.getType().equals("PIC")) {
        proxy = getProxy(0);
      } else {
        proxy = getProxy(1);
      }
      if (proxy != null) {
        status =  ASUtil.jsonGetString(proxy, "status");
        if (status.equalsIgnoreCase("online")) {
          setIcon(ASGUI.getEmptyIcon());
          previewable_proxy = proxy;
          int type = ASUtil.jsonGetInt(previewable_proxy, "type");
          // A video proxy whose variant is "sd" can still be previewed, but the warning icon
          // replaces the empty icon set just above.
          if (type == 1 && ASUtil.jsonGetString(previewable_proxy, "variant").equals("sd")) {
            // Low res, special hint
            setIcon(ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING, 20));
            setToolTipText("This is a low resolution video proxy, need to be transcoded.");
          }
        } else if (status.equalsIgnoreCase("transcoding")) {
            setIcon(ASGUI.getLargeWhiteLoaderIcon());
            setToolTipText("Proxy is being transcoded...");
          } else if (status.equalsIgnoreCase("error")) {
              setIcon(ASGUI.getMatIcon("error", ASGUI.COLOR_ERROR, 20));
              setToolTipText("An error occurred during proxy transcode, please check media concistency!");
            } else if (status.equalsIgnoreCase("offline")) {
                setIcon(ASGUI.getMatIcon("close", ASGUI.COLOR_ERROR, 20));
                setToolTipText("Proxy is offline - cannot be found on disk!");
              }
        
      } else {
        // No proxy
        status = "";
      }
    }
    
    // Colour for the fallback media icon: white, warning background if the cached thumbnail bytes
    // are null, error background if loading throws.
    Color icon_color = Color.WHITE;
    if (media.proxies.containsKey("t")) {
      try {
        // Has a thumb
        JSONObject proxy_thumb_data = ASUtil.jsonGetJSON(media.proxies, "t");
        // The thumbnail is looked up by its "id" with the "tdef" key and its "url", all taken from
        // the "t" proxy entry.
        byte [] image_data = ASProxy.getCachedRawImageData(
            ASUtil.jsonGetString(proxy_thumb_data, "id"), "tdef", ASUtil.jsonGetString(proxy_thumb_data, "url"));
        if (image_data != null) {
          thumb_icon = ASGUI.iconFromBytes(image_data);
          invalidate();
          repaint();
        } else {
          icon_color = ASGUI.COLOR_WARNING_BG;
        }
      } catch (Exception e) {
        ASCommon.warning(e);
        icon_color = ASGUI.COLOR_ERROR_BG;
        setToolTipText(e.getMessage());
      }
      
    }
    // The generic media icon is used only when no proxy status was set, so status icons such as
    // the loader or warning are not overwritten.
    if (status == null || status.length() == 0) {
      setIcon(ASMediaListRowWidget.getMediaIcon(media, icon_color, 20, 20));
    }
    invalidate();
    repaint();
  }
  
  public void reload(ASTitle title) {
    this.title = title;
    Color icon_color = ASGUI.COLOR_IXTARO;
    // Same thumbnail loading as reload(ASMedia), but the fallback icon is "local_movies" and it is
    // set only when no thumbnail image exists.
    if (this.title.proxies.containsKey("t")) {
      try {
        // Has a thumb
        JSONObject proxy_thumb_data = ASUtil.jsonGetJSON(this.title.proxies, "t");
        byte [] image_data = ASProxy.getCachedRawImageData(
            ASUtil.jsonGetString(proxy_thumb_data, "id"), "tdef", ASUtil.jsonGetString(proxy_thumb_data, "url"));
        if (image_data != null) {
          thumb_icon = ASGUI.iconFromBytes(image_data);
          invalidate();
          repaint();
        } else {
          icon_color = ASGUI.COLOR_WARNING_BG;
        }
      } catch (Exception e) {
        ASCommon.warning(e);
        icon_color = ASGUI.COLOR_ERROR_BG;
        setToolTipText(e.getMessage());
      }
      
    }
    if (thumb_icon == null) {
      setIcon(ASGUI.getMatIcon("local_movies", icon_color));
    }
    invalidate();
    repaint();
  }
  
  @Override
  public void mouseClicked(MouseEvent e) {
    
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    // The icon_save check stops a repeated enter event from saving the hover icon over the real
    // one.
    if (previewable_proxy != null && icon_save == null) {
      icon_save = this.getIcon();
      int type = ASUtil.jsonGetInt(previewable_proxy, "type");
      if (type == 0) {
        setIcon(ASGUI.getMatIcon("search", ASGUI.COLOR_TEXT_HOVERED, 30));
      } else if (type == 1) {
        setIcon(ASGUI.getMatIcon("play_circle_outline", ASGUI.COLOR_TEXT_HOVERED, 30));
      }
    }
  }

  @Override
  public void mouseExited(MouseEvent e) {
    if (previewable_proxy != null) {
      // Falls back to the empty icon when nothing was saved, which matches the icon set for an
      // online proxy.
      setIcon(icon_save != null ? icon_save : ASGUI.getEmptyIcon());
      icon_save = null;
    }
  }

  @Override
  public void mousePressed(MouseEvent e) {
    if (previewable_proxy != null) {
      // The dialog gets the proxy type and variant that getProxy stored in the copy.
      new ASProxyViewDialog(parent, media, ASUtil.jsonGetInt(previewable_proxy, "type"), ASUtil.jsonGetString(previewable_proxy, "variant"));
      
      e.consume();
    }
    
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    
  }
  
  /**
   * Returns a copy of the first variant that the key set's iterator yields under the type's key,
   * or null when there are no proxies, no entry for the key or no variants; the added "variant"
   * and "type" keys go into the copy, not into the source map.
   */
  public JSONObject getProxy(int type) {

    String key = ASProxy.typeToKey(type);
    // When media is null, title must already be set, otherwise this dereference fails.
    JSONObject proxies = media != null ? media.proxies : title.proxies;
    if (proxies != null && proxies.containsKey(key)) {
      JSONObject proxy_variants = ASUtil.jsonGetJSON(proxies, key);
      Iterator iterator = proxy_variants.keySet().iterator();
      if (iterator.hasNext()) {
        Object variant = iterator.next();
        JSONObject media_proxy_ref = ASUtil.jsonGetJSON(proxy_variants, (String) variant);
        JSONObject media_proxy = new JSONObject();
        media_proxy.putAll(media_proxy_ref);
        media_proxy.put("variant", variant);
        media_proxy.put("type", ASProxy.keyToType(key));
        return media_proxy;
      }
    }
    return null;
  }
  
  @Override
  protected void paintComponent(Graphics g) {
    // Draws the thumbnail before super.paintComponent so the label's icon and text appear on top
    // of it.
    if (thumb_icon != null) {
      float width = thumb_icon.getIconWidth();
      float height = thumb_icon.getIconHeight();
      float aspect = width/height;
      
      float target_aspect = (float) getWidth()/getHeight();
      if (width == getWidth() && height == getHeight()) {
        g.drawImage(thumb_icon.getImage(), 0, 0, getWidth(), getHeight(), null);
      } else {
        g.setColor(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Example: a 200x100 image (aspect 2.0) in a 100x100 label (aspect 1.0) takes this branch,
        // giving width 100 and height 50, drawn at y = (100-50)/2 = 25.
        if (aspect > target_aspect) {
          // Wider than tall target area - horizontal fitting
          width = getWidth();
          height = (int) (width/aspect);
          g.drawImage(thumb_icon.getImage(), 0, (int) (getHeight()-height)/2, (int) width, (int) height, null);
        } else {
          // Taller than wide target area - vertical fitting
          height = getHeight();
          width = (int) (height*aspect);
          g.drawImage(thumb_icon.getImage(), (int) (getWidth()-width)/2, 0, (int) width, (int) height, null);
        }
      }
    }
    super.paintComponent(g);
    
    Color c_border = ASGUI.COLOR_BORDER;
    // An empty status (no proxy) gets the error background, "offline" the error colour and
    // "transcoding" the executing colour; null or any other status keeps the normal border.
    if (status != null) {
      if (status.equals("")) {
        c_border = ASGUI.COLOR_ERROR_BG;
      } else if (status.equalsIgnoreCase("offline")) {
        c_border = ASGUI.COLOR_ERROR;
      } else if (status.equalsIgnoreCase("transcoding")) {
        c_border = ASGUI.COLOR_EXECUTING_BAR;
      }
    }
    g.setColor(c_border);
    // Width and height minus one keep the one-pixel outline inside the component's bounds.
    g.drawRect(0, 0, getWidth()-1, getHeight()-1);
  }
}
