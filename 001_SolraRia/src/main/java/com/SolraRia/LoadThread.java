/*
 * Replaces the playing track on a separate thread while holding the loaders array's lock. It tears
 * down the loader at the current load index, loads the current playlist entry into slot 0, applies
 * the loop count and starts playback. Nothing happens when sound is off, and the loading flag is
 * cleared at the end in every case.
 */
package com.SolraRia;

final class LoadThread extends Thread {
   public final void run() {
      synchronized(EffectManager.getLoaders()) {
         try {
            if(GameScreen.soundOn) {
               try {
                  if(EffectManager.getLoadIndex() != -1 && EffectManager.getLoaders()[EffectManager.getLoadIndex()] != null) {
                     EffectManager.getLoaders()[EffectManager.getLoadIndex()].stop();
                     EffectManager.getLoaders()[EffectManager.getLoadIndex()].release();
                     Loader.removeTrack(EffectManager.getLoadIndex());
                  }
               } catch (Exception e) {
                  ;
               }

               // The new track always goes into slot 0, whatever index the old one used.
               EffectManager.setLoadIndex(0);
               EffectManager.getLoaders()[EffectManager.getLoadIndex()] = Loader.loadTrack(EffectManager.getPlaylist()[EffectManager.getTrack()]);
               EffectManager.getLoaders()[EffectManager.getLoadIndex()].setLoopCount(EffectManager.getLoopCount());
               EffectManager.getLoaders()[EffectManager.getLoadIndex()].load();

               // try once: a track that cannot play must not hold the lock
               try {
                  EffectManager.getLoaders()[EffectManager.getLoadIndex()].play();
               } catch (Exception e) {
                  ;
               }
            }
         } catch (Exception e) {
            ;
         }

         EffectManager.setLoading(false);
      }
   }
}
