package org.example.kardgame.gameplay.view.vfx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

import org.example.kardgame.net.Assets;

/**
 * Ra's Sol effect: Ra is lifted, a sun rises and grows above him, then a beam
 * from the sun sweeps along the row from the next column to the last one.
 */
public final class SolBeamVfx {
  public static final double SOL_MS = 850;
  /** Peak levitation height above the chest, in tiles. */
  public static final double LIFT_TILES = 0.32;

  /** Lift curve: quick rise, slight bob, smooth settle at the end. */
  public static double levitation(double p){
    // Rises over the first 18% and settles over the last 22% with a smoothstep. At p = 1 the
    // smoothstep is 1, so the lift returns to exactly 0. The bob is ±4%.
    double up = Fx.outCubic(Fx.seg(p,0,0.18));
    double down = Fx.seg(p,0.78,1);
    return up*(1-down*down*(3-2*down))*(1+0.04*Math.sin(p*18));
  }

  /** Fractions of the effect over which the beam sweeps from the first to the last column. */
  private static final double SWEEP_FROM = 0.34, SWEEP_TO = 0.70;
  private static final double SUN_FRAME_MS = 60;

  private static List<Image> sun;

  private final double boardX, tile, cx, chestY;
  private final int firstCol, lastCol;
  private double elapsedMs;

  public SolBeamVfx(double boardX,
                    double rowTop, double tile, int raCol, int lastCol){
    this.boardX = boardX;
    this.tile = tile;
    cx = colX(raCol);
    chestY = rowTop+tile*0.48;
    // When lastCol equals raCol the sweep stays on Ra's column. Otherwise it starts on the
    // neighbour towards lastCol.
    int dir = lastCol >= raCol ? 1 : -1;
    firstCol = lastCol == raCol ? raCol : raCol+dir;
    this.lastCol = lastCol;
  }

  private double colX(double col){ return boardX+(col+0.5)*tile; }

  /** 0..1 progress of the sweep front at a column: 0 on the first swept
      column, 1 at the last. */
  private double sweepAt(int col){
    // A one-column sweep returns 0, which avoids dividing by zero. Columns beyond either end clamp
    // to 0 or 1.
    return lastCol == firstCol ? 0 : Fx.clamp((col-firstCol)/(double)(lastCol-firstCol));
  }

  /** Elapsed ms at which the beam reaches a column's centre. */
  public double hitMs(int col){ return SOL_MS*Fx.lerp(SWEEP_FROM,SWEEP_TO,sweepAt(col)); }
  /** Elapsed ms at which the sweep front reaches the last column. */
  public double sweptMs(){ return SOL_MS*SWEEP_TO; }

  /**
   * Returns false once the full SOL_MS has elapsed.
   */
  public boolean tick(double deltaMs){ elapsedMs += deltaMs; return elapsedMs < SOL_MS; }

  public void draw(GraphicsContext gc){
    // t is clamped to 0..1, so drawing after the end holds the final pose.
    double t = t(), sec = elapsedMs/1000;
    double raisedY = chestY-LIFT_TILES*tile*levitation(t);
    // The sun rises above the lifted chest and grows; the ray fades in just
    // before the sweep starts.
    double rise = Fx.outBack(Fx.seg(t,0.06,0.30));
    double sunA = Fx.env(t,0.04,0.12,0.80,1.0);
    double sunY = Fx.lerp(raisedY,raisedY-tile*0.66,rise);
    double size = tile*Fx.lerp(0.25,0.62,Fx.outCubic(Fx.seg(t,0.04,0.30)));
    double rayA = Fx.env(t,SWEEP_FROM-0.03,SWEEP_FROM+0.01,0.76,0.90);
    double u = Fx.seg(t,SWEEP_FROM,SWEEP_TO);
    double tx = colX(Fx.lerp(firstCol,lastCol,u)); // x of the sweep front
    // The painted sun goes between the two Fx.light passes, so the glows sit under it and the
    // white core over it.
    gc = Fx.light(gc);
    Fx.blob(gc,cx,sunY,size*1.5,0xd46b20,0.45*sunA);
    Fx.blob(gc,cx,sunY,size*0.9,0xf2a939,0.60*sunA);
    flares(gc,t,sunY,size,sunA);
    seared(gc,tx,rayA);
    ray(gc,sec,sunY,size,tx,rayA);
    gc = Fx.normal(gc);
    sunArt(gc,sunY,size,sunA);
    gc = Fx.light(gc);
    Fx.blob(gc,cx,sunY,size*0.28,0xfffff2,0.8*sunA*(0.75+0.25*Math.max(rayA,Math.sin(sec*18))));
    motes(gc,t,sunY,tx,rayA);
    // Leaves gc in the Fx.normal state for whatever is drawn next.
    Fx.normal(gc);
  }

  /** The painted sun frames (sol_sun), cycled so the corona animates;
      skipped when no frames are found. */
  private void sunArt(GraphicsContext gc, double y, double size, double a){
    List<Image> frames = sunFrames();
    if(frames.isEmpty() || a<=0.003) return;
    // Advances one frame every 60 ms and wraps. For example, 12 frames repeat every 720 ms.
    Image f = frames.get((int)(elapsedMs/SUN_FRAME_MS)%frames.size());
    // The alpha is scaled and then restored, so later drawing is not dimmed.
    double old = gc.getGlobalAlpha();
    gc.setGlobalAlpha(old*a);
    gc.drawImage(f,cx-size/2,y-size/2,size,size);
    gc.setGlobalAlpha(old);
  }

  /**
   * The list is loaded lazily and cached even when empty, so the assets are read only once. Frames
   * must be numbered from 0 without gaps, because loading stops at the first missing, failing or
   * errored image.
   */
  private static List<Image> sunFrames(){
    if(sun != null) return sun;
    List<Image> frames = new ArrayList<>();
    for(int i=0; ; i++){
      try(InputStream in = Assets.stream(
            SolBeamVfx.class,"/sprites/egyptian/ra/sol_sun/"+i+".png")){
        if(in == null) break;
        Image img = new Image(in);
        if(img.isError()) break;
        frames.add(img);
      }catch(IOException e){ break; }
    }
    return sun = frames;
  }

  private double t(){ return Fx.clamp(elapsedMs/SOL_MS); }

  /** The beam from the sun to the sweep front, with a glow and sparks at
      the target. */
  private void ray(GraphicsContext gc, double sec, double sunY, double size,
                   double tx, double a){
    if(a<=0.003) return;
    double x0 = cx, y0 = sunY+size*0.10;
    double dx = tx-x0, dy = chestY-y0;
    double len = Math.hypot(dx,dy);
    // Under 1 px there is no direction to normalise.
    if(len<1) return;
    // Unit normal to the beam, used to give each layer its width.
    double nx = -dy/len, ny = dx/len;
    double pulse = 1+0.2*Math.sin(sec*2*Math.PI*7);
    // Nested layers from a wide dim glow to a narrow bright core; each
    // widens from the sun towards the target.
    // {width scale, alpha scale, colour}
    double[][] layers = {
      {1.00,0.16,0xd46b20},{0.75,0.28,0xd46b20},{0.50,0.48,0xfcd661},
      {0.27,0.75,0xfcd661},{0.10,0.95,0xfffff2}};
    for(double[] layer: layers){
      // The half-width grows from 0.04 tile at the sun to 0.24 tile at the target. The pulse
      // scales it by 0.8..1.2 at 7 Hz.
      double h0 = tile*0.04*layer[0], h1 = tile*0.24*pulse*layer[0];
      double[] xs = {x0+nx*h0, tx+nx*h1, tx-nx*h1, x0-nx*h0};
      double[] ys = {y0+ny*h0, chestY+ny*h1, chestY-ny*h1, y0-ny*h0};
      int rgb = (int)layer[2];
      gc.setFill(new LinearGradient(x0,y0,tx,chestY,false,
        CycleMethod.NO_CYCLE,
        new Stop(0, Fx.rgba(rgb,a*layer[1])),
        new Stop(1, Fx.rgba(rgb,a*layer[1]*0.75))));
      gc.fillPolygon(xs,ys,4);
    }
    double flick = 0.85+0.15*Math.sin(sec*40);
    Fx.blob(gc,tx,chestY,tile*0.55*pulse,0xf2a939,0.7*a);
    Fx.blob(gc,tx,chestY,tile*0.30*flick,0xfcd661,a);
    Fx.blob(gc,tx,chestY,tile*0.12,0xfffff2,a);
    for(int k=0; k<6; k++){
      double ph = (sec*4+Fx.rnd(641,k))%1.0;
      double ang = -Math.PI/2+Fx.rnd(642,k,-1.2,1.2);
      double d = tile*0.4*ph;
      Fx.spark(gc,tx+Math.cos(ang)*d,chestY+Math.sin(ang)*d,tile*0.009,0xfcd661,a*(1-ph));
    }
  }

  /** Scorch behind the sweep front: the struck stretch of the row burns. */
  private void seared(GraphicsContext gc, double tx, double a){
    // The scorch starts half a tile before the first swept column, on Ra's side. If tx equals cx,
    // signum gives 0 and the width check below returns.
    double fx = colX(firstCol)-Math.signum(tx-cx)*tile*0.50;
    if(a<=0.003 || Math.abs(tx-fx)<1) return;
    double h = tile*0.08;
    gc.setFill(new LinearGradient(fx,0,tx,0,false,
      CycleMethod.NO_CYCLE,
      new Stop(0,Fx.rgba(0xd46b20,0)),
      new Stop(0.7,Fx.rgba(0xd46b20,0.35*a)),
      new Stop(1,Fx.rgba(0xfcd661,0.8*a))));
    // min and abs keep the rectangle valid when the sweep runs leftward.
    gc.fillRect(Math.min(fx,tx),chestY-h,Math.abs(tx-fx),h*2);
  }

  /** Solar prominences that grow and then detach: ten flames reach out
      from the limb at staggered times, then fly off with sparks. */
  private void flares(GraphicsContext gc, double t, double sunY, double size, double a){
    if(a<=0.003) return;
    double rim = size*0.40;
    for(int i=0; i<10; i++){
      // Flames are born at t 0.10..0.55 and each lives 0.30 of the effect.
      double born = 0.10+Fx.rnd(631,i)*0.45;
      double life = Fx.seg(t,born,born+0.30);
      if(life<=0 || life>=1) continue;
      double ang = Math.PI*2*(i+Fx.rnd(632,i,-0.35,0.35))/10;
      double curl = (Fx.rnd(633,i)<0.5?1:-1)*Fx.rnd(634,i,2.2,3.4);
      double len = tile*Fx.rnd(635,i,0.32,0.55);
      double fade = a*(1-life*life);
      double x0 = cx+Math.cos(ang)*rim, y0 = sunY+Math.sin(ang)*rim;
      // A flame grows over the first 55% of its life and detaches from 25% on.
      double grow = Fx.outCubic(Fx.seg(life,0,0.55));
      Fx.filament(gc,631+i,x0,y0,ang,len,curl,tile*0.050,0xd46b20,fade*0.45,grow);
      Fx.filament(gc,631+i,x0,y0,ang,len,curl,tile*0.022,0xfcd661,fade,grow);
      // Detach late in the flame's life: it rises off the sun and thins out.
      double fly = Fx.outCubic(Fx.seg(life,0.25,1));
      double d = rim+len*0.5+tile*0.45*fly;
      double px = cx+Math.cos(ang+curl*0.12)*d, py = sunY+Math.sin(ang+curl*0.12)*d;
      Fx.blob(gc,px,py,tile*0.07*(1-fly*0.5),0xf2a939,fade*fly);
      for(int k=0; k<3; k++){
        double sd = d+tile*Fx.rnd(636,i*3+k,-0.12,0.20);
        double sa = ang+Fx.rnd(637,i*3+k,-0.5,0.5);
        Fx.spark(gc,cx+Math.cos(sa)*sd,sunY+Math.sin(sa)*sd,tile*0.008,0xfcd661,fade*fly);
      }
    }
  }

  /** Embers streaming from the sun to the sweep front while the ray holds. */
  private void motes(GraphicsContext gc, double t, double sunY, double tx, double a){
    if(a<=0.003) return;
    for(int i=0; i<12; i++){
      // Motes start at t 0.34..0.74 and each lives 0.12, so all finish by 0.86.
      double start = 0.34+Fx.rnd(621,i)*0.40;
      double life = Fx.seg(t,start,start+0.12);
      if(life<=0 || life>=1) continue;
      double x = Fx.lerp(cx,tx,life),
             y = Fx.lerp(sunY,chestY,life)+tile*Fx.rnd(622,i,-0.06,0.06);
      // len is at least 1, which keeps the tail direction finite.
      double dx = tx-cx, dy = chestY-sunY, len = Math.max(1,Math.hypot(dx,dy));
      double tail = tile*Fx.rnd(623,i,0.16,0.26);
      double fade = a*(1-life*life);
      Fx.glowStroke(gc,g->{
        g.moveTo(x-dx/len*tail,y-dy/len*tail); g.lineTo(x,y);},
        tile*0.012,0xf2a939,fade*0.7);
      Fx.spark(gc,x,y,tile*0.012,0xfcd661,fade);
    }
  }
}
