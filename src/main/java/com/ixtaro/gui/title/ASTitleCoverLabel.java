/*
 * Displays a title's cover scaled to fit a fixed box, loading it in the background and caching
 * scaled icons in a static map keyed by label width and title id. setTitle checks the cache first;
 * on a miss it submits a job to a shared four-thread pool that reads the title's proxy image and
 * passes it to setCoverImage. setCoverImage scales the icon, records it in the cache and posts the
 * icon and size change to the event thread. When editable, presses in the top strip hit edit and
 * remove zones matching the icons drawn by paintComponent. Edit stores a chosen JPEG or PNG as the
 * title's proxy; remove either restores the default cover URL or deletes a local proxy. Both then
 * run the on_edit callback.
 */
package com.ixtaro.gui.title;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ASTitleCoverLabel extends ASLabel {

  private static final long    serialVersionUID      = -715107322456690383L;
  public static final int DEFAULT_WIDTH = 175;
  public static final int DEFAULT_HEIGHT = 240;
  /**
   * Side length of each corner icon and height of the clickable strip at the top.
   */
  private static final int MODIFY_BUTTON_SIZE = 20;
  Window                             parent;
  private ASTitle           title;
  float width;
  float height;
  boolean editable;
  boolean enable_cache;
  boolean cover_removable;
  /**
   * True once a proxy image has been loaded or written; together with cover_removable it decides
   * whether the remove icon is drawn and how the click zones split.
   */
  boolean has_proxy;
  File f_user_cover;
  String default_cover_url;
  ImageIcon  i_cover;
  Runnable on_edit;

  /**
   * Created on first use and shared by all labels.
   */
  private static ExecutorService _cover_loader_executor_service;

  /**
   * Outer key is the label width in pixels, inner key the title id, so labels of different widths
   * keep separately scaled icons.
   */
  private static HashMap<Integer, HashMap<String, ImageIcon>> _cover_cache;
  
  public ASTitleCoverLabel(Window parent, ASTitle title, boolean editable, boolean cover_removable,
      Runnable on_edit, boolean enable_cache, float width, float height) {
    super("", CENTER);

    this.parent = parent;
    this.width = width;
    this.height = height;
    i_cover = null;
    f_user_cover = null;
    this.editable = editable;
    this.enable_cache = enable_cache;
    this.cover_removable = cover_removable;
    this.on_edit = on_edit;
    if (enable_cache) {
      if (_cover_cache == null) {
        _cover_cache = new HashMap<Integer, HashMap<String, ImageIcon>>();
      }
    }
    ASGUI.setComponentDimensions(this, (int) width, (int) height);
    if (title != null) {
      setTitle(title);
    }
    if (editable) {
      addMouseListener(new MouseAdapter() {

        @Override
        public void mousePressed(MouseEvent evt) {

          int x = evt.getX();
          int y = evt.getY();
          // Only presses within the top MODIFY_BUTTON_SIZE pixels react.
          if (MODIFY_BUTTON_SIZE < y) {
            return;
          }
          boolean edit  = false;
          boolean remove  = false;
          ASTitle title = ASTitleCoverLabel.this.title;
          // With width 175 and both icons shown, x above 155 removes and x from 136 to 155 edits;
          // with only the edit icon, x above 155 edits.
          if(ASTitleCoverLabel.this.cover_removable && has_proxy) {
            if(getWidth()- MODIFY_BUTTON_SIZE < x) {
              remove = true;
            } else {
              if(getWidth()- MODIFY_BUTTON_SIZE*2 < x) {
                edit = true;
              }
            }
          } else {
            edit = getWidth()- MODIFY_BUTTON_SIZE < x;
          }

          if(edit) {
            ASFileChooserDialog fc = new ASFileChooserDialog(parent);
            fc.setDialogTitle("Choose title cover JPEG/PNG image:");
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.setMultiSelectionEnabled(false);
            fc.setApproveButtonText("Choose");
            int returnVal = fc.showOpenDialog();
            if (returnVal == JFileChooser.APPROVE_OPTION) {
              f_user_cover = fc.getSelectedFile();
              // JPEG files pass unchanged, PNG files are converted with pngToJpeg and other
              // extensions are rejected; a null conversion result aborts without a message.
              if (!f_user_cover.getName().toLowerCase().endsWith(".jpg")
                  && !f_user_cover.getName().toLowerCase().endsWith(".jpeg")) {
                if (!f_user_cover.getName().toLowerCase().endsWith(".png")) {
                  ASOptionPane.showMessageDialog(parent, "Please select a JPEG or PNG image file.",
                      "Invalid file type", JOptionPane.ERROR_MESSAGE);
                  return;
                } else {
                  f_user_cover = ASUtil.pngToJpeg(f_user_cover);
                  if (f_user_cover == null) {
                    return;
                  }
                }
              }
              // Checked after conversion, so the limit applies to the JPEG that will actually be
              // stored.
              if (f_user_cover.length() > 1000000) {
                ASOptionPane.showMessageDialog(parent, "Please select a image smaller than 1MB.",
                    "Invalid file size", JOptionPane.ERROR_MESSAGE);
                return;
              }
              // The preview appears even if createProxy fails below; has_proxy is set only when it
              // succeeds.
              ImageIcon icon = new ImageIcon(f_user_cover.getAbsolutePath());
              setCoverImage(icon);
              if (title != null) {
                try {
                  title.createProxy(0, "lr", null, f_user_cover);
                  has_proxy = true;
                } catch (Exception e) {
                  ASCommon.warning(e);
                }
              }
              if (on_edit != null) {
                on_edit.run();
              }
            }
          }else{
            if(remove) {
              if(default_cover_url != null) {
                // Clearing i_cover first matters because setDefaultCoverURL returns null without
                // downloading while a cover is set.
                i_cover = null;
                f_user_cover = null;
                has_proxy = false;
                setCoverSize((int)width, (int)height);
                byte[] image_data = setDefaultCoverURL(default_cover_url);
                if (title != null) {
                  try {
                    // The downloaded default image becomes the new proxy; if the download failed,
                    // image_data is null.
                    title.createProxy(0, "lr", image_data, null);
                  } catch (Exception e) {
                    ASCommon.warning(e);
                  }
                } else {
                  ASCommon.warning("No title to restore cover for!");
                }
              }else {
                // Without a default URL only local titles may drop their proxy; other titles keep
                // it and return before the repaint and callback.
                if(title.local) {
                  ASCommon.warning("Removing local title proxy!");
                  try {
                    title.deleteProxy(0, "lr");
                    i_cover = null;
                    f_user_cover = null;
                    has_proxy = false;
                    setCoverSize((int)width, (int)height);
                    ASTitleCoverLabel.this.setIcon(null);
                  } catch (Exception e) {
                    ASCommon.warning(e);
                  }
                } else {
                  ASCommon.warning("Refusing to remove default cover as no default cover fallback URL is set.");
                  return;
                  
                }
              }
              // Repaints so the corner icons reflect the new has_proxy value.
              invalidate();
              ASTitleCoverLabel.this.repaint();
              if (on_edit != null) {
                on_edit.run();
              }
            }
          }
        }
      });
    }
  }

  /**
   * Every icon change invalidates the layout and repaints.
   */
  public void setIcon(ImageIcon icon) {
    super.setIcon(icon);
    invalidate();
    repaint();
  }
  
  public void setTitle(ASTitle title) {
    this.title = title;
    // Reset before the cache lookup so the previous title's cover is not left on screen.
    i_cover = null;
    setIcon(null);
    if (enable_cache) {
      synchronized (ASTitleCoverLabel.class) {
        // A cache hit skips the background load entirely.
        if (_cover_cache.get((int) width) != null) {
          i_cover = _cover_cache.get((int) width).get(title.id);
          if (i_cover != null) {
            setIcon(i_cover);
          }
        }
      }
    }

    // Also taken whenever the cache is disabled.
    if (i_cover == null) {
      if (_cover_loader_executor_service == null) {
        _cover_loader_executor_service = Executors.newFixedThreadPool(4);
      }
      // The Thread object is used only as a Runnable; the pool runs its run method on a worker
      // thread.
      _cover_loader_executor_service.submit(new Thread() {
        public void run() {
          try {
            // A random delay of up to 99 ms staggers loads that start together.
            Thread.sleep(new Random().nextInt(100));
          } catch (InterruptedException e) {
            ASCommon.warning(e);
          }
          // If the title has no proxy data, the label stays empty and paintComponent draws the
          // title name instead.
          byte[] image_data = title.getProxyRawImageData(0, "lr");
          if (image_data != null) {
            try {
              setCoverImage(ASGUI.iconFromBytes(image_data));
              has_proxy = true;
            } catch (IOException e) {
              ASCommon.warning(e);
            }
          }
          image_data = null;
        }
      });
    }
  }

  /**
   * Fits the icon inside the box while keeping its aspect. For a 175x240 box (aspect about 0.73),
   * a 400x300 icon (aspect 1.33) becomes 175x131, and a 300x600 icon (aspect 0.5) becomes 120x240.
   */
  public void setCoverImage(ImageIcon icon) {
    float width = this.width;
    float height = this.height;
    if(icon != null) {
      width = icon.getIconWidth();
      height = icon.getIconHeight();
      float aspect = width/height;
      float target_aspect = this.width/this.height;
      if (width != this.width || height != this.height) {
        if(aspect > target_aspect) {
          width = this.width;
          height = (int)(width/aspect);
        }else if(aspect < target_aspect) {
          height = this.height;
          width = (int)(height*aspect);
        }

        Image image = icon.getImage();
        Image newimg = image.getScaledInstance((int)width, (int)height,  java.awt.Image.SCALE_SMOOTH);
        icon = new ImageIcon(newimg);
      }
      // The cache holds the scaled icon but is keyed by the box width, not the scaled width.
      i_cover = icon;
      if (enable_cache) {
        synchronized (ASTitleCoverLabel.class) {
          if (_cover_cache.get((int) this.width) == null) {
            _cover_cache.put((int) this.width, new HashMap<String, ImageIcon>());
          }
          _cover_cache.get((int) this.width).put(title.id, icon);
        }
      }
    } else {
      i_cover = null;
    }
    // Deferred to the event thread because this can run on a loader thread; the task reads i_cover
    // when it runs, so the latest value wins.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        ASTitleCoverLabel.this.setIcon(i_cover);
      }
    });
    // The label shrinks to the scaled size, such as 175x131; a null icon restores the full box.
    this.setCoverSize((int)width, (int)height);
  }

  public void setCoverSize(int width, int height) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        ASGUI.setComponentDimensions(ASTitleCoverLabel.this, width, height);
      }
    });
  }

  /**
   * Stores the URL and makes the cover removable only when the URL is non-null. If a cover is
   * already shown, it returns null without downloading. Otherwise it downloads on the calling
   * thread, shows the image and returns the raw bytes, or null on failure, so callers can store
   * them as a proxy.
   */
  public byte[] setDefaultCoverURL(String url) {
    ASCommon.debug("ASTitleCoverLabel::setDefaultCoverURL("+url+")");
    default_cover_url = url;
    cover_removable = url != null;
    if(i_cover != null) {
      return null;
    }
    byte result[] = ASUtil.download(url);
    setIcon(null);
    if(result != null) {
      try {
        setCoverImage(ASGUI.iconFromBytes(result));
      } catch (IOException e) {
        ASCommon.warning(e);
      }

    }
    return result;
  }
  
  public File getUserCoverFile() {
    return f_user_cover;
  }

  @Override
  public void paintComponent(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    super.paintComponent(g);
    
    // Placeholder is a black box with the title name centred horizontally and its baseline at mid
    // height; the font is scaled size 9 for names under 20 characters and 7 otherwise.
    if (getIcon() == null) {
      g2d.setColor(ASGUI.COLOR_BORDER);
      g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
      g2d.setColor(Color.BLACK);
      g2d.fillRect(0, 0, getWidth(), getHeight());
      if (title != null) {
        g2d.setColor(ASGUI.COLOR_TEXT);
        String text = title.name;
        Font f = new Font(ASGUI.getFontName(2), (text.length() > 20 ? Font.PLAIN : Font.PLAIN), ASGUI.scale(7 + (text.length() < 20 ? 2 : 0)));
        g.setFont(f);
        FontMetrics metrics = g.getFontMetrics(f);
        Rectangle2D bounds = metrics.getStringBounds(text, g);
        g2d.drawString(text, (int) (getWidth() / 2 - bounds.getWidth() / 2.0f), getHeight() / 2);
      }
    }
    if (editable) {
      // Draw modify icon top right
      Image image = ASGUI.getMatIcon("edit", Color.BLACK, 120).getImage();
      // With width 175 the edit square starts at x 153, or at 133 when the remove square is also
      // shown.
      int x = getWidth()- MODIFY_BUTTON_SIZE-2;
      x -= (cover_removable && has_proxy ? MODIFY_BUTTON_SIZE : 0);
      int y = 0;
      g2d.setColor(new Color(128, 128, 128, 192));
      g2d.fillRect(x , y , MODIFY_BUTTON_SIZE +2, MODIFY_BUTTON_SIZE+2);
      // The black copy offset by 2 pixels sits under the white one as a shadow.
      g2d.drawImage(image, x + 2, y + 2, MODIFY_BUTTON_SIZE, MODIFY_BUTTON_SIZE, null);
      image = ASGUI.getMatIcon("edit", Color.WHITE, 120).getImage();
      g2d.drawImage(image, x , y , MODIFY_BUTTON_SIZE, MODIFY_BUTTON_SIZE, null);
      
      // Draw undo icon top right, just right of edit
      if(cover_removable && has_proxy) {
        image = ASGUI.getMatIcon("undo", Color.BLACK, 120).getImage();
        x += MODIFY_BUTTON_SIZE+1;
        g2d.setColor(new Color(128, 128, 128, 192));
        g2d.fillRect(x , y , MODIFY_BUTTON_SIZE +2, MODIFY_BUTTON_SIZE+2);
        g2d.drawImage(image, x + 2, y + 2, MODIFY_BUTTON_SIZE, MODIFY_BUTTON_SIZE, null);
        // The white glyph is "clear" for local titles and "undo" otherwise, drawn over a black
        // "undo" shadow.
        image = ASGUI.getMatIcon(title.local ? "clear" : "undo", Color.WHITE, 120).getImage();
        g2d.drawImage(image, x , y , MODIFY_BUTTON_SIZE, MODIFY_BUTTON_SIZE, null);
      }

      
    }
  }

}
