/*
 * Runs an applet slideshow that shows a banner image for a set time, reveals it with a stepwise
 * growing transition and then moves to the next one. init reads the "count" and "img<i>"
 * parameters into parallel vectors and starts loading the images. The thread from start loops in
 * run, calling displayImage with the current effect, sleeping for the current delay, then calling
 * nextSlide. The current image, effect, delay and target are shared fields, updated by nextSlide
 * under the applet lock. Clicks open the current target and mouse moves show it in the status bar.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdvertisementPanel extends Applet implements Runnable {

	/**
	 * Xtick and Ytick are one tenth of the panel size and are the step sizes for every transition.
	 * For example, a 468x60 panel gives steps of 46 and 6.
	 */
	int Totalheight,Totalwidth,width,height,Xtick,Ytick,nIndex;
        Image defaultImg,currentImg;
        String sCurrentEffect = "left",sCurrentDest = "";
        long lCurrentDelay = 10000;
        /**
         * Used as the run flag: the loops in run and drawImageGrow keep going only while t is
         * non-null, and stop clears it and interrupts the thread's sleep.
         */
        public Thread t;
        URL ImageURL;
        boolean bUpdateEnabled = true;
        /**
         * Parallel vectors: the same index refers to one slide's URL, image, effect, delay and
         * target. They stay aligned because a malformed entry is skipped before anything is added
         * to any of them.
         */
        Vector imgURLs, imgs, effects, delays,  destURLs;
        int nCount;


        public void init() {
                Totalheight = size().height;
                Totalwidth = size().width;
                Xtick=Totalwidth/10;
                Ytick=Totalheight/10;

                // Create a default black image while loading other images
                defaultImg = createImage(Totalwidth,Totalheight);
                Graphics g = defaultImg.getGraphics();
                g.setColor(Color.black);
                g.fill3DRect(0,0,Totalwidth,Totalheight,true);
                g.setColor(Color.white);
                g.setFont(new Font("TimesRoman",Font.BOLD,16));
                g.drawString("Loading images, please wait...",20,Totalheight/2-10);
                currentImg=defaultImg;
                repaint(); // update immediately

                bUpdateEnabled = false;

                // Create parameters
                createParameters();
                loadImages();
        }
        /**
         * Each "img<i>" parameter has the form imageURL,delayMillis,effect[,targetURL]. The first
         * three tokens are read in that order.
         */
        void createParameters() {
            int i;
            String parameter;

            // Get number of pictures
            parameter = getParameter("count");
            if( parameter == null) {
                 System.out.println("Please specify the count parameter");
                 System.exit(0);
            } else {
                 nCount = (Integer.valueOf(parameter)).intValue();
            }

            // Construct ImageURLs, delays, and effects
            StringTokenizer st;
            URL url = null;
            imgURLs = new Vector(nCount);
            delays = new Vector(nCount);
            effects = new Vector(nCount);
            destURLs = new Vector(nCount);
            for(i=0; i<nCount; i++) {
                parameter = getParameter("img"+i);
                st = new StringTokenizer(parameter,",");
                try {
                    url= new URL(st.nextToken());
                } catch(MalformedURLException e){
                    System.out.println("Image URL malformed "+i);
                    continue;
                }
                imgURLs.addElement(url);
                delays.addElement(Long.valueOf( st.nextToken() ));
                effects.addElement(st.nextToken());
                // The placeholder sentence is not a valid URL, so mouseUp opens nothing for such a
                // slide, but mouseMove still shows the sentence.
                if( st.hasMoreTokens() ){
                    destURLs.addElement(st.nextToken());
                } else {
                    destURLs.addElement("No target URL specified for this image");
                }
            }
        }

        /**
         * Synchronized with the transition methods, so a system repaint waits until a running
         * transition has finished.
         */
        public synchronized void paint(Graphics g) {
            g.drawImage(currentImg, 0, 0, Totalwidth, Totalheight, this);
        }

        /**
         * Left empty so that repaint calls do not clear the panel. Slides are drawn directly
         * through getGraphics by the animation thread.
         */
        public synchronized void update(Graphics g) {
        }

        public String getAppletInfo(){
            return("AdvertisementPanel.class, copyrights 1996, Sample Vendor, http://www.vendor.example, contact: contact@vendor.example");
        }

        /**
         * getImage returns at once, and prepareImage starts loading each image in the background,
         * scaled to the panel size. Slide 0 becomes current, so at least one well-formed entry
         * must exist.
         */
        synchronized void loadImages(){
            imgs = new Vector(imgURLs.size());
            for(int i=0; i<imgURLs.size();i++ ){
                imgs.addElement(getImage( (URL)imgURLs.elementAt(i)));
                prepareImage((Image)imgs.elementAt(i), Totalwidth, Totalheight, this);
                if( imgs.elementAt(i)== null) {
                    imgs.setElementAt(defaultImg,i); // use default
                    System.out.println("Can't prepare image. Loading default one");
                }
            }
            currentImg = (Image)imgs.elementAt(0);
            sCurrentEffect = (String)effects.elementAt(0);
            lCurrentDelay = ((Long)delays.elementAt(0)).longValue();
            sCurrentDest = (String)destURLs.elementAt(0);
        }
        synchronized void nextSlide() {
            nIndex++;
            // wrap around over the images actually loaded (malformed entries are skipped)
            if(nIndex>=imgs.size()){
                    nIndex=0;
            }
            currentImg = (Image)imgs.elementAt(nIndex);
            sCurrentEffect = (String)effects.elementAt(nIndex);
            lCurrentDelay = ((Long)delays.elementAt(nIndex)).longValue();
            sCurrentDest = (String)destURLs.elementAt(nIndex);
        }

        /**
         * Draws the image into a rectangle that moves by the inc values each step, until the width
         * or height leaves the range 0 to the panel size or the thread is stopped. For example,
         * "left" on a 200-wide panel (Xtick 20) draws widths 0, 20, up to 200. Width then reaches
         * 220, the full image is drawn once and the loop ends.
         */
        synchronized void drawImageGrow(int startX,int startY,int startW,int startH,int incX,int incY,int incW,int incH,long sleepTime){
                int x= startX;
                int y= startY;
                int w= startW;
                int h= startH;
                // Draws straight onto the screen instead of through paint, so every step shows up
                // immediately while the applet lock is held.
                Graphics g = getGraphics();

                while( (w <= Totalwidth) &&(w>=0)&& (h<=Totalheight)&&(h>=0) && (t!=null)){
                       g.drawImage(currentImg,x,y,w,h,this);
                       x+= incX;
                       y+= incY;
                       w+= incW;
                       h+= incH;

                   try{
                        Thread.sleep(sleepTime);
                    }catch(InterruptedException e){
                        Thread.currentThread().interrupt(); // so that run's delay ends at once too
                    }
                    if( (w > Totalwidth) ||(h>Totalheight)){
                        // draw entire image once the growth overshoots the panel
                        g.drawImage(currentImg, 0 , 0, Totalwidth, Totalheight,this);
                    }
                }
                g.dispose();
        }
        synchronized void displayImage(String effect){
                int i;
                // Polls up to 10000 times for prepareImage to report the image fully loaded. If it
                // is still loading, the transition goes ahead anyway, and drawImage's observer
                // fills in the image later.
                for(i=0;i<10000;i++){
                    if( prepareImage(currentImg,Totalwidth,Totalheight,this) ){
                        break;
                    }
                }
                if(effect.equals("noeffect")){
                    Graphics g = getGraphics();
                    g.drawImage(currentImg, 0 , 0, Totalwidth, Totalheight, this);
                    g.dispose();
                      return;
                }
                if(effect.equals("left")){
                      drawImageGrow(0, 0, 0, Totalheight, 0, 0, Xtick, 0,25);
                      return;
                }
                if(effect.equals("right")){
                      drawImageGrow(Totalwidth, 0, 0, Totalheight, -Xtick, 0, Xtick, 0,25);
                      return;
                   }
                if(effect.equals("top")){
                      drawImageGrow(0, 0, Totalwidth, 0, 0, 0, 0, Ytick,50);
                      return;
                   }
                if(effect.equals("bottom")){
                      drawImageGrow(0,Totalheight, Totalwidth, 0, 0,-Ytick, 0, Ytick,50);
                      return;
                   }
                if(effect.equals("center")){
                      // Keeps the rectangle centred: x and y move back by half a step while w and
                      // h grow by a full step. For example, on a 200x100 panel (ticks 20 and 10)
                      // it starts at 90,45 with size 20x10 and reaches 0,0 at 200x100 after nine
                      // steps.
                      drawImageGrow(Totalwidth/2 - Xtick/2, Totalheight/2 -Ytick/2, Xtick,Ytick,-(Xtick/2),-(Ytick/2),Xtick,Ytick,75);
                      return;
                }
                if(effect.equals("vcenter")){
                      drawImageGrow(0, Totalheight/2, Totalwidth, 0, 0,-(Ytick/2), 0, Ytick,50);
                      return;
                   }
                if(effect.equals("hcenter")){
                      drawImageGrow(Totalwidth/2, 0, 0, Totalheight,-(Xtick/2),0,Xtick,0,25);
                      return;
                }
                if(effect.equals("lefttop")){
                      drawImageGrow(0,0,0,0,0,0,Xtick,Ytick,50);
                      return;
                }
                if(effect.equals("leftbottom")){
                      drawImageGrow(0,Totalheight,0,0,0,-Ytick,Xtick,Ytick,50);
                      return;
                }
                if(effect.equals("righttop")){
                      drawImageGrow(Totalwidth, 0, 0, 0, -Xtick, 0, Xtick, Ytick,50);
                      return;
                }
                if(effect.equals("rightbottom")){
                      drawImageGrow(Totalwidth, Totalheight, 0, 0,-Xtick, -Ytick, Xtick, Ytick,50);
                      return;
                }
                // An unrecognised effect name draws nothing, and run still waits out the
                // delay before the next slide.
        }

	public void run() {
		// Shows the loading image until the first transition draws over it.
		getGraphics().drawImage(defaultImg, 0, 0, Totalwidth, Totalheight, this);
		while (t != null) {
                    displayImage(sCurrentEffect);
                    try{
                        // The delay starts after the transition ends, so a slide stays on screen
                        // for its transition time plus its delay.
                        Thread.sleep(lCurrentDelay);
                    }catch(InterruptedException e){ break; } // stopped
                    nextSlide();
		}
	}
	public void start() {
                if(t==null) {
                   t = new Thread( this);
                    t.start();
                }
	}
	public void stop() {
            if(t != null){
                t.interrupt();
                t = null;
            }
	}
        /**
         * Opens the current slide's target when the mouse button is released. If the target does
         * not parse as a URL, the click is consumed and nothing opens.
         */
        public boolean mouseUp(Event evt, int x, int y) {
            URL url = null;
            try{
                url = new URL(sCurrentDest);
            } catch (MalformedURLException e){}
            if(url != null){
                getAppletContext().showDocument(url);
            }
            return true;
        }
        public boolean mouseMove(Event evt, int x, int y) {
            showStatus(sCurrentDest);
            return true;
        }
}
