/*
 * Runs a startup screen as a Widget whose state picks the step. State 0 raises the logo over 56
 * ticks, state 1 lets the player choose a language, state 2 shows a text panel and records the
 * sound choice from soft keys, and state 10 shows a WAP link screen. setMode must run before
 * enter, because enter reads state and builds that state's objects with menuFont. getStatus runs
 * once per tick: it reads the key stored by setKey, clears it, and returns -1 to stay, 1 after a
 * state change, or 2 when finished. Layout from setRange places the list and panel in the lower
 * half of the view.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Widget {
    private int width;
    private int height;
    private int keyCode;
    private int state;
    private int fadeStep;
    private Image logo;
    private int logoX;
    private int logoY;
    private Image linkIcon;
    private OptionList languageList;
    private Pane panel;
    private Sprite panelSkin;
    private TextLayout textBox;
    private int marginX;
    private int centerY;
    private int innerWidth;
    private int innerHeight;
    private BitmapFont menuFont;

    /**
     * For example, a 240 by 320 view with soft key width w gives scaledX 12, scaledY 6, marginX 12
     * + w, centerY 166, innerWidth 216 - 2w and innerHeight 148.
     */
    public final void setRange(int width, int height, int orientation) {
        this.width = width;
        this.height = height;
        
        int scaledX = (this.width * 5) / 100;
        int scaledY = (this.height * 2) / 100;
        
        marginX = scaledX + Utils.getSoftKeyWidth();
        centerY = (this.height >> 1) + scaledY;
        innerWidth = this.width - (scaledX * 2);
        innerWidth -= Utils.getSoftKeyWidth() * 2;
        innerHeight = (this.height >> 1) - (scaledY * 2);
        
        logoX = (this.width - Utils.getImageWidth(logo)) / 2;
        
        if (languageList != null) {
            languageList.setBounds(marginX, centerY, innerWidth, innerHeight);
        }
        if (panel != null) {
            panel.setBounds(marginX, centerY, innerWidth, innerHeight);
        }
    }

    /**
     * Clears whatever key is stored, regardless of which key is passed.
     */
    public final void clearKey(int key) {
        this.keyCode = 0;
    }

    public final void setKey(int key) {
        this.keyCode = key;
    }

    public final void notifyPause(int notice) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void setMode(int mode) {
        this.state = mode;
        Utils.setClipDepth(0);
        menuFont = Utils.getFont();
        menuFont.setSpacing(-2);
        
        Image highlightImage = Utils.createImage(5, 1);
        menuFont.setBackground(highlightImage);
        
        Utils.setSwipeEnabled(true);
        
        Utils.setTouchMarkImage(Utils.createImage(8, 1));
        Utils.setTouchMarkMode(1);
        Utils.setEnabled(false);
        
        Image buttonImage = Utils.createImage(7, 1);
        Utils.setSoftKeyImage(buttonImage, 2);
    }

    /**
     * Creates only the objects the current state needs, then always recomputes layout so the new
     * list or panel gets its bounds.
     */
    public final void enter() {
        switch (state) {
            case 10:
                EffectManager.stop();
                if (Utils.isWaplinkEnabled()) {
                    if (Utils.getWaplinkMode() == 1) {
                        linkIcon = Utils.loadImage("/NoWapLink1.png");
                        // Mode 1 uses the other icon and different soft keys from every other
                        // mode.
                        Utils.setSoftKeys(1, -1);
                        break;
                    } else {
                        linkIcon = Utils.loadImage("/WapLink1.png");
                        Utils.setSoftKeys(1, 0);
                    }
                }
                break;
                
            case 0:
                logo = Utils.createImage(4, 1);
                panelSkin = new Sprite(6, 1, 8, 1);
                fadeStep = 0;
                break;
                
            case 1:
                languageList = new OptionList();
                languageList.setItemIds(menuFont, KeyTable.languageIds, marginX, centerY, innerWidth, innerHeight, 4, 1, true, false);
                Utils.setSoftKeys(-1, 0);
                break;
                
            case 2:
                char[] state2Text = BitmapFont.charsOf(16);
                textBox = new TextLayout(menuFont, state2Text, marginX, centerY, innerWidth, innerHeight, 4);
                
                panel = new Pane();
                panel.setBounds(marginX, centerY, innerWidth, innerHeight);
                panel.setBackgroundColor(6688533);
                
                panel.setContent(textBox);
                panel.setSkin(panelSkin);
                Utils.setSoftKeys(1, 0);
                break;
        }
        
        int viewWidth = Utils.getViewWidth();
        int viewHeight = Utils.getViewHeight();
        int orientation = Utils.getOrientation();
        setRange(viewWidth, viewHeight, orientation);
    }

    public final int getStatus() {
        int result = -1;
        
        // Calculate logo position with fade effect
        int fadeOffset = ((this.height >> 2) * fadeStep) / 56;
        logoY = (this.height - Utils.getImageHeight(logo)) / 2 - fadeOffset;
        
        switch (state) {
            case 10:
                if (Utils.isWaplinkEnabled()) {
                    if (Utils.getWaplinkMode() == 2) {
                        if (keyCode == -7) {
                            // Open the link
                            GameScreen.openLink(Utils.getWaplinkUrl());
                        } else if (keyCode == -6) {
                            result = 2;
                        }
                    }
                } else {
                    // Open the link directly when the WAP link is not enabled
                    GameScreen.openLink(Utils.getWaplinkUrl());
                }
                break;
                
            case 0:
                // The state changes here without creating the next state's list or panel, because
                // only enter builds those objects. When gameLoaded is set, the language step is
                // skipped.
                if (fadeStep >= 56) {
                    Utils.setEnabled(true);
                    result = 1;
                    if (GameScreen.gameLoaded) {
                        state = 2;
                    } else {
                        state = 1;
                    }
                } else {
                    fadeStep++;
                }
                break;
                
            case 1:
                // Runs every tick, including ticks when no key is stored and keyCode is 0.
                languageList.moveFocus(keyCode);
                if (keyCode == -5 || keyCode == -7) { // Confirm actions
                    Utils.setLanguage(languageList.focusIndex);
                    state = 2;
                    result = 1;
                }
                break;
                
            case 2:
                if (keyCode == -7) { // Enable sound
                    Utils.setSoundOn(true);
                    Utils.saveGame(0);
                    result = 2;
                } else if (keyCode == -6) { // Disable sound
                    Utils.setSoundOn(false);
                    Utils.saveGame(0);
                    result = 2;
                }
                break;
                
        }
        
        // Clearing the key makes each stored press act on only one tick.
        keyCode = 0;
        return result;
    }

    public final void paint(Graphics g) {
        Utils.setClipDepth(0);
        Utils.clearScreen(g, 0);
        Utils.drawImage(g, logo, logoX, logoY);
        
        switch (state) {
            case 10:
                // Repaints the whole screen over the logo drawn above.
                Utils.clearScreen(g, Utils.getWaplinkColor());
                if (Utils.isWaplinkEnabled()) {
                    Utils.drawImageCentered(g, linkIcon);
                }
                break;
                
            case 0:
                break;
                
            case 1:
                languageList.draw(g);
                break;
                
            case 2:
                panel.paint(g);
                break;
                
        }
    }

    public final void leave() {
    }

    /**
     * Drops the references so the images, list and panel can be collected, and clears soft key
     * image slot 1.
     */
    public final void release() {
        menuFont = null;
        logo = null;
        linkIcon = null;
        languageList = null;
        panel = null;
        Utils.setSoftKeyImage(null, 1);
    }
}
