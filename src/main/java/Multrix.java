/*
 * MIDlet that holds the application's shared constants and its audio, and starts the UI. The G_
 * indices pair with the resource paths in spritesn, the KEY_ values are single-bit flags, and the
 * string arrays hold the menu and dialog text. Music and sound each come from one MIDI resource
 * stream that is turned into a Player on first need and reused after that. The play methods act
 * only while soundOn is 1. startApp does its setup once, guarded by screen being null, and salir
 * ends the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Multrix extends MIDlet {
	
	/*************************************************************************************/
	
	// VARIABLES OBJETOS
	
	public Display display;
	public GameMenuCanvas screen;
	/**
	 * Shared through the class, not the instance. startApp allocates it with 21 slots, and the G_
	 * constants give the slot for each image.
	 */
	public static Image[] sprites;
	
	/*************************************************************************************/
	
	// VARIABLES DE CONTROL
	
	public boolean pausa=false;
	
	/*************************************************************************************/
	
	// CONSTANTES GLOBALES
	
	public static final byte G_KITMAKER=0;
	/**
	 * Each G_ value is the position of its file in spritesn, so G_CARATULA=1 picks the second
	 * path. Reordering spritesn means renumbering these.
	 */
	public static final byte G_CARATULA=1;
	public static final byte G_FONDO_MENU=2;
	public static final byte G_FONDO_RANKING=3;
	public static final byte G_TEXTO_PERFIL=4;
	public static final byte G_TEXTO_RANKING=5;
	public static final byte G_FLECHA=6;
	public static final byte G_BLOQUE_1=7;
	public static final byte G_BLOQUE_2=8;
	public static final byte G_BLOQUE_3=9;
	public static final byte G_BLOQUE_4=10;
	public static final byte G_BLOQUE_5=11;
	public static final byte G_BLOQUE_6=12;
	public static final byte G_BLOQUE_7=13;
	public static final byte G_GAMEOVER=14;
	public static final byte G_TEXTO_LEVELCOMPLETED=15;
	
	
	/**
	 * Each key has its own bit, so several can be held in one int. For example, KEY_LEFT|KEY_FIRE
	 * is 0x0021, and (state & KEY_FIRE) != 0 tests a single key.
	 */
	public static final int KEY_LEFT=0x0001;
	public static final int KEY_RIGHT=0x0002;
	public static final int KEY_UP=0x0004;
	public static final int KEY_DOWN=0x0008;
	public static final int KEY_0=0x0010;
	public static final int KEY_FIRE=0x0020;
	public static final int KEY_2=0x0040;
	public static final int KEY_3=0x0080;
	public static final int KEY_4=0x0100;
	public static final int KEY_5=0x0200;
	public static final int KEY_6=0x0400;
	public static final int KEY_7=0x0800;
	public static final int KEY_8=0x1000;
	public static final int KEY_9=0x2000;
	
	public static final int KEY_SOFT=0x4000;
	
	/*************************************************************************************/
	
	// VARIABLES GLOBALES String
	
	
	public static String[] spritesn = {
		"/res240m2/kitmaker.png",
		"/res240m2/caratula.png",
		"/res240m2/fondo_menu.png",
		"/res240m2/fondo_ranking.png",
		"/res240m2/texto_perfil.png",
		"/res240m2/texto_ranking.png",
		"/res240m2/flecha.png",
		"/res240m2/1.png",
		"/res240m2/2.png",
		"/res240m2/3.png",
		"/res240m2/4.png",
		"/res240m2/5.png",
		"/res240m2/6.png",
		"/res240m2/7.png",
		"/res240m2/game_over.png",
		"/res240m2/texto_nivel.png"
	};
	
	/**
	 * All menu text is uppercase. BitmapFont's tables end at code 90 ('Z'), so lowercase would
	 * fall outside them if drawn with it; '@' and '#' are within that range.
	 */
	public static String[] T_MENU = {
	    "PLAY","@MUSIC OFF","#MUSIC ON","HELP","MORE GAMES","ABOUT","STATS","EXIT"
	};
			
	public static String[] T_SUBMENU ={
	    "CONTINUE","@MUSIC OFF","#MUSIC ON","HELP","MORE GAMES","ABOUT","STATS","QUIT GAME"
	};	
	
	
	
	
	/*************************************************************************************/
	
	// ZONA SONIDOS
	
	// OBJETOS MÚSICA
	
	public Player musicPlayer;
	public Player soundPlayer;
	/**
	 * Both players are built as MIDI from the resource paths below.
	 */
	private String midiType = "audio/midi";
	private String musicPath = "/res240m2/cancion.mid";
	
	private String soundPath = "/res240m2/sonido.mid";
	
	
	
	/*************************************************************************************/
	
	// RANKING STATS OPTIONS ETC
	
	
	//STATS
	
	public static String[] T_STATS = {
	    "PROFILE","RANKING"
	};	
	
	
	// SELECTPROFILE
	
	public static String[] T_SELECTPROFILE = {
	    "SELET PROFILE","CREATE NEW","OK","ERASE","ARE YOU SURE?"
	};
	
	
	//OPTIONS
	public static String[] T_OPTIONS = {
	    "GAME MODE","LEVEL","OK"
	};
	
	
	// GAME MODE
	
	public static String[] T_OPTIONS_GAMEMODE = {
	    "CLASSIC","ARCADE"
	};
	
	// LEVEL
	
	public static String[] T_OPTIONS_LEVEL = {
	    "EASY","NORMAL","HARD"
	};
	
	
	//ABOUT
	public static String[] T_OPTIONS_ABOUT = {
	    "COPYRIGHT @ 2007", "SAMPLE STUDIO", "GAMES LTD.","ALL RIGHTS RESERVED"
	};
		
	
	
		//Cuadro perfil
	public static String[] T_CUADROPERFIL={
		" ", "SELECT", "ERASE", "BACK"
	};
	
	//HELP
	public static String[] T_OPTIONS_HELP = {
	    	"OBJECT","THE OBJECT OF EACH", "LEVEL IS TO AVOID","THE SCREEN","FILLING UP WITH","BLOCKS UNTIL","COLLAPSING.","YOU NEED TO JOIN", "3 OR MORE BLOCKS","OF THE SAME","PICTURE TO", "ELIMINATE THEM.", " ", "CONTROLS",
		" ", "4", "MOVE LEFT", " ", "6", "MOVE RIGHT", " ", "8", "MOVE DOWN FAST", " ", "2", "TURN PIECE", " ", "0", "PAUSE",
	};
	
	
	// STATS
	
	public static String T_NEW="NEW";
	public static String T_SPROFILE="SELECT PROFILE";
	public static String T_WPROFILE="WRITE PROFILE";
	public static String T_ERASE0="ERASE: 0";
	public static String[] T_SINOERASE={
	    "ARE YOU SURE?","NO","YES"
	};
	
	public static String[] T_GAMEMODE={
	    "GAME MODE","CLASSIC","ARCADE"
	};
	
	public static String[] T_LEVEL={
	    "LEVEL","EASY","NORMAL","HARD"
	};
	
	public static String T_RANKING="RANKING";
	public static String[] T_RECORD={
	    "PERSONAL RECORD!","OK"
	};
	
	public static String[] T_ENTER_RANKING={
	    "IN THE RANKING!","OK"
	};
	
	/*************************************************************************************/
	
	// VARIABLES GLOBALES
	
	
	// 1 = sonido activado
	public static int soundOn=0;
	
	
	
	/**
	 * Each stream is opened once and kept. If a Player could not be made, the next prepare call
	 * retries with the stream already held.
	 */
	private InputStream musicStream;
	private InputStream soundStream;
	
	
	
	
	
	/**
	 * Stops the music only if it is playing. Any exception is swallowed, so callers need no error
	 * handling.
	 */
	public void stop_cancion() {
	    try {
		if(musicPlayer!=null) {
		    if(musicPlayer.getState() == Player.STARTED)
		    musicPlayer.stop();
		}
	    } catch(Exception e) {
		
	    }
	}
	
	
	
	public void prepara_sonido() {
	    try {
		// If the resource is missing, the stream is null and createPlayer throws. The catch below
		// swallows that and soundPlayer stays null, so play_sonido then fails inside its own empty
		// catch and no sound plays.
		if (soundStream == null) soundStream = getClass().getResourceAsStream(soundPath);
		if (soundPlayer == null) {
		    soundPlayer = Manager.createPlayer(soundStream, midiType);
		    // Prefetch is tried once; a player that failed it prefetches again when started.
		    soundPlayer.prefetch();
		}
	    } catch(Exception e) {
	    }
	}
	
	/**
	 * Follows the same lazy pattern as prepara_sonido: the stream and Player are created on the
	 * first call only, and a failure leaves musicPlayer null for a later retry.
	 */
	public void prepara_musica() {
	    try {
			if (musicStream == null) {
		    	musicStream = getClass().getResourceAsStream(musicPath);
			}
			if (musicPlayer == null) {
		    	musicPlayer = Manager.createPlayer(musicStream, midiType);
		    	musicPlayer.prefetch();
			}
	    } catch (Exception e) {
	    }	
	}
	
	public void stop_sonido() {
	    try {
		if(soundPlayer!=null) {
		    // Polls every 10 ms until the sound leaves STARTED on its own, so the caller's thread
		    // blocks for the rest of the sound. An interrupt during sleep ends the wait through
		    // the catch.
		    while(soundPlayer.getState() == Player.STARTED) {
			Thread.sleep(10);
		    }
		    soundPlayer.stop();
		}
	    } catch(Exception e) {
		
	    }
	}
	
	public void play_cancion() {
	    // soundOn starts at 0, and while it stays there neither play method touches a Player.
	    if (soundOn==1) {
			try {
			    prepara_musica();
				// stop() on a Player that is not started returns at once, so calling it before
				// start() works whether or not music was playing.
				musicPlayer.stop();
				musicPlayer.start();
			} catch(Exception e) {}
	    }
	}
	
	public void play_sonido() {
	    if (soundOn==1) {
		try {
		    prepara_sonido();
			soundPlayer.stop();
			soundPlayer.start();
		} catch(Exception e) {}
	    }
	}
	
	
	/*************************************************************************************/
	
	
	// Constructor de la app
	
	public Multrix() {
	    
	}
	
	
	// PUNTO DE PARTIDA DE LA APP
	
	
	public void startApp() {
		
		// MIDP calls startApp again when resuming from pause. The null check keeps the players,
		// the sprites array and the canvas from being recreated then, and audio is prepared before
		// the canvas is built.
		if (screen == null) {
			prepara_sonido();
			prepara_musica();
			sprites = new Image[21];
			
	    	display = Display.getDisplay(this); //Obtengo el objeto Display
	    	// The canvas is handed this MIDlet, whose public display, players and pausa it can
	    	// reach.
	    	screen = new GameMenuCanvas(this);
		}
		
		
	}
	
	public void pauseApp() {
		// Only records the pause; no player is stopped here.
		this.pausa=true;
	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	
	
	
	// Salida de la app
	
	public void salir() {
		
		// destroyApp (empty here) runs first, then notifyDestroyed tells the application manager
		// the MIDlet has ended. The platform does not call destroyApp itself on this path.
		destroyApp(false);
		notifyDestroyed();

		
	}
	
}
