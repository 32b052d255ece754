/*
 * Shows a text resource as a word-wrapped, scrollable page on a full-screen canvas, holding up to
 * maxbuf characters in memory at a time. wczytajwlasciwe opens the file, skips whole buffers with
 * ReadSzybko and fills bufor1 through ReadDalej, which converts each byte with getr. printtext
 * draws from przesu and records where the next line and the next page start, and keyPressed uses
 * these to scroll. The position is kept as four bytes in record 1 of the "Settings" store, and
 * LoadSettings must run before wczytajwlasciwe for it to take effect.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class canv extends FullCanvas 
{
	Graphics offg;
    Calendar datenow = Calendar.getInstance();

    public boolean wylacz=false;
  	public boolean needtoload=false;
 
  	/**
  	 * Holds the last is.read result from ReadDalej: it is -1 once a read hits the end of the
  	 * stream, and 1 after a buffer was filled.
  	 */
  	public int koniecpliku=0;
  	public boolean pokazdate=false;
 
 	public static int maxbuf=8000;
 	
 	private static RecordStore rs = null; 
 	 
		  public Class c;
  	
		  public InputStream is; 
  		public char bufor1[]=new char[maxbuf];
 	public byte ggrey[]=new byte[10];
 	/**
 	 * File offset of bufor1[0]. wczytajwlasciwe keeps it a multiple of maxbuf, but putprzesu adds
 	 * przesu into it.
 	 */
 	public long globalprzesu;
 public  dischar czyt; 
 	public int light=0;
 	public int buf1size=0,buf2size=0;
  private int offsetx, offsety;

 	public int ekran_s,ekran_w;
	public int x,y,xx,yy,zz;
 	public StringBuffer str;
 	
 	public int test1, test2, test3;
 	public int przesu=0;
 /**
  * Set by printtext: ostatnialinia is where the next page starts, and nastepnalinia is where the
  * second drawn line starts.
  */
 public	int ostatnialinia,nastepnalinia; 	 
  	
  	public Font ffont;
  	public int fonty;
  	public int c1,c2,c3,c4;
  	
  	
  	public canv()
  	{
  	    ekran_s=getWidth();
  	    this.ekran_w=getHeight();
  	    
  	    ffont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  	    
  	    fonty=(this.ffont.getHeight() );
  	      	  fonty--;	
  		 }
  	
  	
  
  	public void keyPressed(int keycode)
  	{
  		 boolean dozmianylight=false;
// With both offsets at zero, wczytajwlasciwe skips no buffers, so this reloads the first buffer of
// the file.
if (keycode==KEY_NUM3)
{
 	 przesu=0;
  			 globalprzesu=0;
  			 	 
 	this. CloseFile();
  			 wczytajwlasciwe();
  		repaint();
}
if ((keycode==KEY_NUM7) && (koniecpliku!=-1))
{
  			 // Jumps one whole buffer ahead, unless this buffer holds the end of the file. ReadDalej
  			 // ignores globalprzesu, so the order of these two lines does not matter.
  			 globalprzesu+=this.maxbuf;
  			 ReadDalej(bufor1);
 	 przesu=0;
  		repaint();
}

  if (keycode==KEY_NUM9) 
  {	    
  	if (pokazdate)
  		   pokazdate=false;
  		   else
  		   pokazdate=true;
  	}
          			   	 	    
test1=getGameAction(keycode);

    	switch (test1)
    	{
    		
    	case UP: przesu-=20;
  			 if (przesu<0) {przesu=0; }
    		 	 this.repaint();
    		  break;
    		case LEFT: przesu-=120;
    		
  			 // The shortfall moves globalprzesu back, and wczytajwlasciwe splits the new offset
  			 // again. Example: globalprzesu 8000 and przesu 50 give przesu -70 and globalprzesu
  			 // 7930, which reloads the first buffer with przesu 7930.
  			 if (przesu<0) {
  			 	 globalprzesu+=przesu;
  			 	 // Before the file start, the view goes to offset 0 of the buffer already loaded,
  			 	 // without reloading.
  			 	 if (globalprzesu<0) 
  			 	 	{
  			 	 	globalprzesu=0;
  			 	 	przesu=0;
 
			 	 	   			 	 	} else {
 	this.CloseFile();
  			 	 	przesu=0;
  			 	 		wczytajwlasciwe();
 }
  			 }
  			 
  			   	 	  		 	 this.repaint();
  		
    		break;
    	case RIGHT: 
    		// needtoload says whether the page drawn last reached the buffer end; at the end of
    		// the file ("-||") there is nothing more to read, and the page stays.
    		if  (needtoload) 
    			{
    			if (koniecpliku==-1) break;
    			needtoload=false;
    			 ReadDalej(bufor1);
    			 globalprzesu+=this.maxbuf;
    			 przesu=0;
    			}	 else
    				przesu=ostatnialinia;

		  			 	this.repaint();
        
        break;
        
        case DOWN:  przesu=nastepnalinia;
        this.repaint();
        break;
     
        	case FIRE:
          //zmiany swiatla: with the step below the levels go 0, 20, 60, 100, 0
           	if (light==0) light=10;
           	else if (light==20) light=50;
           	else if (light==60) light=90;
           	else  light=-10;
           	// falls through
        case GAME_C:
        // Only the FIRE and GAME_C path sets this, so the backlight changes once, after the
        // switch.
        dozmianylight=true;
        light+=10;
        if (light>100) light=0;
        this.repaint();
        break;
     
    	 default:	 this.repaint();
break;
   }
	
  		 if (dozmianylight)
   	 	 	   	 DeviceControl.setLights(0,light);
  	}
  	
  	
    public void  paint(Graphics g)
    {
    	g.setColor(0xffffff);
    	g.fillRect(0,0,ekran_s,ekran_w);
  
  	g.setFont(ffont);
    	g.setColor(0);
    	int y=0;
    	  if(pokazdate)
{
     String s[]={"Discharger ","   Adam Lisowski   ","(Nightowl)","  Battery  ","maintenance ","  tool  "," "};


for (int zz=0;  zz<7; zz++)
	{
	     	   g.drawString(s[zz], ekran_s/2,y, Graphics.HCENTER|Graphics.TOP  );
	     	y+=fonty+2;  
	}
		
	datenow = Calendar.getInstance();
	
	// The parts are plain integers, so minutes are not padded: 9:05 shows as 9:5.
	g.drawString((Integer.toString(datenow.get(Calendar.HOUR_OF_DAY))+":"+Integer.toString(datenow.get(Calendar.MINUTE))), ekran_s/2,y, Graphics.HCENTER|Graphics.TOP  );
	
	 y+=fonty+2;
	g.drawString("text: "+Long.toString(globalprzesu+przesu)+" bufor: "+Integer.toString(buf1size), ekran_s/2,y, Graphics.HCENTER | Graphics.TOP);
	}
else  	printtext(g,buf1size);  
    }  

  public void  printtext(Graphics g,int rozmiar)
  {
int linetoprint=1;
    	
  	char wyswietlanyport[]=bufor1;
  		
  		int max=buf1size;
  		int pocz=przesu;
		int licz3=przesu;
	
	 int endln=0;
  	
  	 	needtoload=false;
  	 	// For an empty buffer or a start past its end nothing is drawn, but pocz already reaches
  	 	// buf1size, so the marker still shows and needtoload is set.
  	 	if ((max==0) || (licz3>=max)) {} else
  		for (int y=0;y+fonty<=ekran_w+1; y=y+fonty+endln)
  		{
   			endln=0;
   			int ile=0;          // characters taken from the buffer for this line
   			int r=0;            // width of the line in pixels
   			int dlugosc=ile;    // characters that will be drawn
  			while ((r<ekran_s) && (licz3<max))
  			     {
  			     		int r1=0;   // number of line-break characters in a row
  			     		dlugosc=ile;
  			     		char znak=wyswietlanyport[licz3];
  			     		ile++;
  			     		licz3++;
  				// A run of CR/LF characters is consumed here and forces the line to end. The
  				// character after the run is read too, and it is given back below.
  				while (((znak==10) || (znak==13))&&((licz3<max)))
  				{
  					// a line break ends the current line
 			r=ekran_s+2;
    				znak=wyswietlanyport[licz3];
    				ile++;
  				licz3++;
  		  r1++;
  				}
 		if (r1==0)  	r+=ffont.charWidth(znak);
 	// More than two break characters, such as CRLFCRLF around an empty line, add a half-row gap
 	// below this line.
 	if (r1>2) endln=fonty/2;
  			     }
  			// a full line or a line break gives the last character read to the next line; at the
  			// buffer end it is drawn on this one
  			if (r>=ekran_s) {ile--; licz3--;} else dlugosc=ile;
   // This is recorded only for the first row, so DOWN scrolls by exactly one drawn line.
   if (linetoprint==1) nastepnalinia=licz3;
   linetoprint++;
if (dlugosc>0) {
  g.drawChars(bufor1,pocz,dlugosc,0,y,Graphics.LEFT|Graphics.TOP);
  			};
  		   ostatnialinia=pocz+ile;
  		   pocz+=ile;
  				} 
  				
  String s="->";
	if (koniecpliku==-1) s="-||";
  	if (pocz>=buf1size) 
  	
  	{
  		
  		g.drawString(s,ekran_s,ekran_w,Graphics.BOTTOM|Graphics.RIGHT);
  	needtoload=true;
  		}
  }
  	
  	
public void pentla() 
  	{
repaint();
  		
while (!wylacz);

  		try 
			{ this.SaveSettings();} catch (Exception e) {};

  	}

  		
// maps the raw bytes of Polish letters to their Unicode characters
public char getr(char dochangeie)
{

       // A byte over 127 cast to char becomes 0xFF80 to 0xFFFF, so this branch sees only ASCII.
       // Control characters other than LF and CR become '?', e.g. a tab (9).
       if (dochangeie<0xff80)
              { 
                        if (((dochangeie<32) && (dochangeie!=10) && (dochangeie!=13) && (dochangeie!=32)) || (dochangeie>0x100))   
                               return '?';   else
                                return dochangeie;
              } else
 switch (dochangeie)
{
case (char)0xFF9C: return 'ś'; 
case (char) 0xFF8F : return 'Ź' ; 
case (char) 0xFF8C : return 'Ś' ; 
case (char) 0xFFA5 : return 'Ą' ; 
case (char) 0xFFD3 : return 'Ó' ; 
case (char) 0xFFA3 : return 'Ł' ; 
case (char) 0xFFD1 : return 'Ń' ; 
case (char) 0xFFCA : return 'Ę' ; 
case (char) 0xFFB1 : return 'ą' ; 
case (char) 0xFFAF : return 'Ż' ; 
case (char) 0xFFC6 : return 'Ć' ; 
case (char) 0xFFB6 : return 'ś' ; 
case (char) 0xFFBF : return 'ż' ; 
case (char) 0xFF9F : return 'ź' ; 
case (char) 0xFFB3 : return 'ł' ; 
case (char) 0xFFB9 : return 'ą' ; 
case (char) 0xFFE6 : return 'ć' ; 
case (char) 0xFFEA : return 'ę' ; 
case (char) 0xFFF1 : return 'ń' ; 
case (char) 0xFFF3 : return 'ó' ; 
 }
 
 return '?';
}

  	public void CloseFile() 
  	{
  		try 
  		{
			is.close();
		 } catch (IOException e) {
			 e.printStackTrace();
		}
  		
  	}
  	
  	public void OpenFile()
  	{
		  c=getClass(); 
 				 is=c.getResourceAsStream("/main.txt");
	}

public void ReadDalej(char wyswietlanyport[])
 {
	try 
	{
	int i=0;
	byte znak[]=new byte[1];
	int max=maxbuf;
	 // i<max is tested first so that no byte is read and lost once the buffer is full. koniecpliku
	 // turns -1 only when a read hits the end, so a file ending exactly at a full buffer leaves it
	 // at 1.
	 while ((i<max) && ((koniecpliku=is.read(znak))!=-1))  {  	
		
  		wyswietlanyport[i]=getr((char)znak[0]); 
 		
  		i++;
  			} 
	
		buf1size=i;
	
	} catch (IOException e2) {
		e2.printStackTrace();
	}
   }

  public void ReadSzybko()
  {
	try 
	{
	int i=0;
int max;
	byte znak[]=new byte[1];
	 max=maxbuf;
	 while ((i<max) && (is.read(znak) != -1))  
 	{
  		i++;
  			} 
	
		buf1size=i;
	
	} catch (IOException e2) {
		e2.printStackTrace();
	}
  }
        
  public void LoadSettings() throws RecordStoreException
  {
  	
  	openRecordStore();   
  	
  	getSettings();
  	
  	}
  	
  	public void getSettings() throws RecordStoreException
  	{
  		if (rs.getRecord(1,ggrey,0)!=0)
  				getprzesu();
  	}

  	// stores the position in the first four bytes of ggrey
  	 void putprzesu ()
  	{
  		// This folds przesu into globalprzesu, which then holds the absolute position. Example:
  		// 16000 + 1234 = 17234 = 0x4352 is stored as 0, 0, 0x43, 0x52.
  		globalprzesu+=przesu;
  		
  		long zapis=globalprzesu&0xff000000;
  		long zapis1=globalprzesu&0x00ff0000;
  		long zapis2=globalprzesu&0x0000ff00;
  		long zapis3=globalprzesu&0x000000ff;
  	 zapis=zapis>>24;
  		zapis1=zapis1>>16;
  		zapis2=zapis2>>8;
  		
  		this.ggrey[0]=(byte)zapis;
  		this.ggrey[1]=(byte)zapis1;
  		this.ggrey[2]=(byte)zapis2;
  		this.ggrey[3]=(byte)zapis3;
  		
  	}
  	
  	
  	  void getprzesu()
  	{
  		long with;
  		globalprzesu=0;
  	// Only bytes 1 to 3 are used, each masked after the shift to undo sign extension: byte -46
  	// adds 210. przesu takes the whole offset, which wczytajwlasciwe later splits.
  	with=(this.ggrey[1]<<16)&0xff0000;
  		globalprzesu+=with;
  		with=(this.ggrey[2]<<8)&0x00ff00;
  	globalprzesu+=	with;
  		with=(this.ggrey[3])&0x0000ff;
  	globalprzesu+=	with;
  
  	przesu=(int)globalprzesu;
  		
  	}
  	
  	
  	
  	public void SaveSettings() throws RecordStoreException
  	{
  	
   		openRecordStore();
   		
   		putprzesu();
  		
  			rs.setRecord(1,ggrey,0,4);
  	}
  	
  	 
  public void openRecordStore() throws RecordStoreException
  	 		{
  		if (	rs==null)	  rs = RecordStore.openRecordStore("Settings", true); 
  			
  		    // A new store gets record 1 holding the current position, so the later getRecord(1)
  		    // and setRecord(1) calls find it.
  		    if (rs.getNumRecords()==0)
  		    {
  		    	putprzesu();   			
    		}
  		    
  		    if (rs.getNumRecords()==0)	rs.addRecord(ggrey,0,4);
  		}
  		
  	public void wczytajwlasciwe()
  	{
  		 		needtoload=false;
  		 		OpenFile();
  		 		
 	long wczytano=maxbuf;
 	// The local przesu counts down to the remainder inside the target buffer. Example with
 	// globalprzesu 17000: two buffers are skipped and the third is read, giving przesu 1000 and
 	// globalprzesu 16000.
 	long przesu=this.globalprzesu;
 	// skip whole buffers that lie before the wanted position
 	while (this.globalprzesu>=wczytano)
 	{    	  
 				ReadSzybko();
 					wczytano+=maxbuf;
 				przesu-=maxbuf;			
  		 		}	
  		 		
  			ReadDalej(bufor1);
  			this.przesu=(int)przesu;
  		 		globalprzesu-=przesu;
  	} 
  	
	   public void destroyApp(boolean unconditional) 
	    	{
		   wylacz=true;
	    		try 
	{
	this. SaveSettings();

				} catch (Exception e) {};
	    	}
  
  }
