package com.SolraRia;

import javax.microedition.lcdui.Graphics;

public interface Widget {
   void setIndex(int key);

   void setCount(int key);

   void setOffset(int notice);

   void setRange(int width, int height, int orientation);

   void setPosition(int x, int y);

   void setMargin(int x, int y);

   void setSize(int x, int y);

   void setMode(int mode);

   void hide();

   int getStatus();

   void paint(Graphics g);

   void show();

   void update();
}
