package com.SolraRia;

final class TaskThread extends Thread {
   // the track playing when the stop was asked for; a track started after it is left playing
   private final Loader track = EffectManager.getLoaders()[0];

   public final void run() {
      synchronized(EffectManager.getLoaders()) {
         try {
            if(this.track != null) {
               if(EffectManager.getLoaders()[0] == this.track) {
                  EffectManager.getLoaders()[0] = null;
                  Loader.removeTrack(0);
               }
               this.track.stop();
               this.track.release();
            }
         } catch (Throwable t) {
            ;
         }
      }
   }
}
