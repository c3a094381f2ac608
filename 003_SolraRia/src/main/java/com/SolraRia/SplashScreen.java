/*
 * Runs the title sequence as a state machine. State 0 slides the logo upward over 56 updates,
 * state 1 shows a menu, state 2 a skinned text panel and state 10 a link image. start sets the
 * state and font; enterState builds the current state's objects and then calls setSize to lay them
 * out. update acts on the last key once per frame and returns -1, 1 or 2 as a transition code, and
 * paint draws the logo and then the current state's element.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {

  private int contentX;
  private int contentY;
  private int contentWidth;
  private int contentHeight;

  private int state;
  private int animStep;
  private Image linkImage;

  private Menu menu;
  private Panel panel;
  private BoardListener textBox;
  private BitmapFont font;
  private Skin skin;

  private Image logo;
  private int logoX;
  private int logoY;

  private int lastKey;
  private int width;
  private int height;

  public final void setKey(int key) {
    lastKey = key;
  }

  public final void clearKey(int key) {
    lastKey = 0;
  }

  public final void onKeyReleased(int key) {
  }

  public final void setSize(int totalWidth, int totalHeight,
      int availHeight) {
    width = totalWidth;
    height = totalHeight;

    // define content rect
    contentX = (width * 5) / 100 + GraphicsHelper.getMargin();
    contentY = (height >> 1) + ((height << 1) / 100);
    contentWidth = width - ((width * 5) / 100) * 2
        - (GraphicsHelper.getMargin() << 1);
    contentHeight = (height >> 1) - ((height << 1) / 100) * 2;

    // recalc logo position
    logoX = (width - GraphicsHelper.imageWidth(logo)) / 2;

    // resize menu
    if (menu != null) {
      menu.setBounds(contentX, contentY, contentWidth, contentHeight);
    }

    // resize panel
    if (panel != null) {
      panel.setBounds(contentX, contentY, contentWidth, contentHeight);
    }
  }

  public final void start(int state0) {
    state = state0;

    // load font
    GraphicsHelper.selectFont(0);
    font = GraphicsHelper.getFont();
    font.setSpacing(-2);

    // set font background
    font.setBackground(GraphicsHelper.getImage(3, 1));

    GraphicsHelper.setImage(GraphicsHelper.getImage(5, 1), 2);
  }

  public final void enterState() {
    switch (state) {
    case 0: {
      logo = GraphicsHelper.getImage(2, 1);
      skin = new Skin(4, 1, 8, 1);
      animStep = 0;
      break;
    }

    case 1: {
      menu = new Menu();
      menu.init(font, ImageBank.menuItems, contentX, contentY,
          contentWidth, contentHeight, 4, 1, true, false);
      GraphicsHelper.setSoftKeys(-1, 0);
      break;
    }

    case 2: {
      char[] text = GameData.texts[16].toCharArray();

      textBox = new BoardListener(font, text, contentX, contentY,
          contentWidth, contentHeight, 4);
      panel = new Panel();
      panel.setBounds(contentX, contentY, contentWidth, contentHeight);
      panel.setBackgroundColor(0x660F15);
      panel.setContent(textBox);
      panel.setSkin(skin);
      GraphicsHelper.setSoftKeys(1, 0);
      break;
    }

    // Link mode 1 loads the first image with soft keys (1, -1); any other enabled mode loads the
    // second with (1, 0).
    case 10: {
      Loader.reset();
      if (GraphicsHelper.isLinkEnabled()) {
        if (GraphicsHelper.getLinkMode() == 1) {
          linkImage = GraphicsHelper.loadImage("/NoWapLink1.png");
          GraphicsHelper.setSoftKeys(1, -1);
          break;
        }
        linkImage = GraphicsHelper.loadImage("/WapLink1.png");
        GraphicsHelper.setSoftKeys(1, 0);
      }
      break;
    }
    }

    // Layout is recomputed after every state entry, so a newly built menu or panel gets the
    // current content box.
    setSize(GraphicsHelper.getScreenWidth(), GraphicsHelper.getScreenHeight(),
        GraphicsHelper.getAvailableHeight());
  }

  public final int update() {
    // update logo position
    int logoOffset = ((height >> 2) * animStep) / 56;
    logoY = (height - GraphicsHelper.imageHeight(logo)) / 2 - logoOffset;

    int stateTrans = -1;

    switch (state) {
    // logo animation
    case 0: {
      // After 56 steps it returns transition 1 and goes straight to the text panel when
      // GameData.skipMenu is set, otherwise to the menu.
      if (animStep >= 56) {
        stateTrans = 1;
        if (GameData.skipMenu) {
          state = 2;
          break;
        } else {
          state = 1;
          break;
        }
      }
      animStep++;
      break;
    }

    // menu
    case 1: {
      menu.handleKey(lastKey);
      // Key codes -5 and -7 confirm the menu; the selected index is stored before moving to state
      // 2.
      if (lastKey == -5 || lastKey == -7) {
        GraphicsHelper.setSelection(menu.selectedIndex);
        state = 2;
        stateTrans = 1;
      }
      break;
    }

    // text panel
    case 2: {
      // -7 and -6 both leave with transition 2 toward screen 0 and differ only in the option flag
      // they store.
      if (lastKey == -7) {
        GraphicsHelper.setOption(true);
        GraphicsHelper.setNextScreen(0);
        stateTrans = 2;
      } else if (lastKey == -6) {
        GraphicsHelper.setOption(false);
        GraphicsHelper.setNextScreen(0);
        stateTrans = 2;
      }
      break;
    }

    // link screen
    case 10: {
      // With links enabled, mode 2 opens the link on -7, and -6 leaves with transition 2 in any
      // mode. With links disabled, the link is opened on every update without waiting for a key.
      if (GraphicsHelper.isLinkEnabled()) {
        if (GraphicsHelper.getLinkMode() == 2) {
          if (lastKey == -7) {
            GameData.openLink(GraphicsHelper.getLink());
          } else if (lastKey == -6) {
            stateTrans = 2;
          }
        } else if (lastKey == -6) {
          stateTrans = 2;
        }
        break;
      }
      GameData.openLink(GraphicsHelper.getLink());
      break;
    }
    }

    // Clearing the key means each press is handled in only one update.
    lastKey = 0;
    return stateTrans;
  }

  public final void paint(Graphics g) {
    // paint background
    GraphicsHelper.selectFont(0);
    GraphicsHelper.clear(g, 0);

    // paint logo
    GraphicsHelper.drawImage(g, logo, logoX, logoY);

    // paint state specific elements
    switch (state) {
    case 1: {
      menu.paint(g);
      break;
    }

    case 2: {
      panel.paint(g);
      break;
    }

    case 10: {
      // This second clear covers the logo drawn above, so state 10 shows only the link image.
      GraphicsHelper.clear(g, GraphicsHelper.getBackgroundColor());
      if (GraphicsHelper.isLinkEnabled()) {
        GraphicsHelper.drawCentered(g, linkImage);
      }
      break;
    }
    }
  }

  public final void hide() {
  }

  /**
   * Drops references to the font, images, menu and panel; skin and textBox are kept.
   */
  public final void release() {
    font = null;
    logo = null;
    linkImage = null;
    menu = null;
    panel = null;
    GraphicsHelper.setImage(null, 1);
  }
}
