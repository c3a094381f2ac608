package com.SolraRia;

final class LoadThread extends Thread {
   public final void run() {
      synchronized(EffectManager.getLoaders()) {
         try {
            if(GameScreen.hasSave) {
               try {
                  if(EffectManager.getLoadIndex() != -1 && EffectManager.getLoaders()[EffectManager.getLoadIndex()] != null) {
                     EffectManager.getLoaders()[EffectManager.getLoadIndex()].stop();
                     EffectManager.getLoaders()[EffectManager.getLoadIndex()].release();
                     Loader.recycle(EffectManager.getLoadIndex());
                  }
               } catch (Exception e) {
                  ;
               }

               EffectManager.setLoadIndex(0);
               EffectManager.getLoaders()[EffectManager.getLoadIndex()] = Loader.create(EffectManager.getPaths()[EffectManager.getPathIndex()]);
               EffectManager.getLoaders()[EffectManager.getLoadIndex()].setSlot(EffectManager.getSlot());
               EffectManager.getLoaders()[EffectManager.getLoadIndex()].start();

               // retry until the loader finishes without an error
               while(true) {
                  try {
                     EffectManager.getLoaders()[EffectManager.getLoadIndex()].finish();
                     break;
                  } catch (Exception e) {
                     ;
                  }
               }
            }
         } catch (Exception e) {
            ;
         }

         EffectManager.setLoading(false);
      }
   }
}
