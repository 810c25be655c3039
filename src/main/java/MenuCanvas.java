import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MenuCanvas extends FullCanvas implements Runnable
{
	/*************************************************************************************
	************************************* ATRIBUTOS **************************************
	**************************************************************************************/

	//********************************* Constantes
	
    // Tipos de Estado del menú
	private static final byte SPLASH = 65,	// Logos
							  SPLASH_END = 66,		// Fin de los logos
							  BACK_FROM_GAME = 67,	// Vuelta al menú tras salir de la partida
							  M_MAIN = 1,	// Menu Principal
							  M_PROFILES = 30,	// Selección de perfil
							  M_STATS = 2,	// Ranking/Progreso
							  M_SUBMENU = 3,// Pausa Partida
							  O_HELP = 10,	// Opciones: Ayuda
							  O_ABOUT = 11,	// Opciones: Creditos
							  O_WAP = 20, // Dirección WAP
							  PROFILE = 40,	// Confirmar Perfil
							  CAMBIOJUGADOR = 41,// Confirmar cambio de perfil (dentro de M_SUBMENU)
							  M_GAMEMODE = 50, // Selección del modo de juego
							  EXIT = 51,	// Confirmar salida
							  LEVEL = 52,   // Selección de Nivel
							  CLASIFICACION = 60, // Ranking por modo de juego
							  PROGRESO = 61, // Gráfica de progreso del perfil
							  LEAVE_MENU = 0,	// Sale del menú para comenzar o continuar la partida
							  JUGAR = 1,	// Se elige perfil para jugar
							  VER_PERFILES = 2;	// Se elige perfil para ver su progreso
    private static final byte RESET_KEY = -7;  // Tecla soft izquierda
    private static final int MODO_MENU = 0, MODO_PUZZLE = 1;
    
    // Índices de los gráficos
    private static final int PRESENTACION = 0,	// Logo inicial
    						 PORTADA = 1,		// Segunda pantalla del splash
    						 MENU_BACKGROUND = 2,	// Fondo de los menús
    						 PROGRESS_IMAGE = 3,	// Fondo del progreso y del ranking
    						 RANKING_IMAGE = 5,	// Título del ranking
    						 CORNER_IMAGE = 6;	// Icono de la esquina inferior derecha
    
    // Colores
    private static final int BLANCO = 16777215,
    						 NEGRO = 0,
    						 Q_MET = 11602964,
    						 Q_CLA = 11321530,
    						 GRIS3 = 10066329,
    						 GRIS4 = 15515154,
    						 FACIL_VERDE = 65280;
    
    private final static String PROFILES_FILENAME = "profiles";
    private static final String ARCADE = "DB_ranking_arcade";
    private static final String CLASSIC = "DB_ranking_classic";
    /**
     * The sound store keeps a single one-byte record, 1 for on.
     */
    private static final String SOUND_FILENAME = "sonido";  
    
    // Teclas
    private final static int PRESS_LEFT = 1,
    						 PRESS_RIGHT = 2,
   							 PRESS_UP = 4,
   							 PRESS_DOWN = 8,
                             PRESS_ERASE = 16,
                             PRESS_A = 32,
                             PRESS_K1 = 64,
                             PRESS_K2 = 128,
                             PRESS_K3 = 256,
                             PRESS_K4 = 512,
                             PRESS_K5 = 1024,
                             PRESS_K6 = 2048,
                             PRESS_K7 = 4096,
                             PRESS_K8 = 8192,
                             PRESS_BACK = 16384;
        
    //********************************* Variables
    
    public Multrix midlet;
    /**
     * Holds one PRESS_* value at a time and is compared with ==, not as a bit mask. A newer key
     * press overwrites one not yet handled.
     */
    public int pendingAction;				// Acción de teclado pendiente de procesar
    
    // Variables de la máquina de estados
    public byte mode,                      // Desde dónde se llega a la selección de perfil o modo
                 splashPhase,               // Fase del splash inicial
                 returnState;               // Estado de retorno
    /**
     * stateChanged makes the next paint run setupScreen and clear pendingAction. needsRedraw asks
     * for a full redraw instead of the incremental one.
     */
    public boolean stateChanged,           // Cambio de estado        
    				needsRedraw = true;     // Actualización imágenes del estado en curso
    public byte state;                      // Estado de la máquina de estados del menú
 
    public String[] menuItems;              // Opciones del menú
    public String[] visibleItems;          // Opciones visibles
    public int selectedIndex = 0,          // Opción seleccionada
                menuTop = 7,				// Posición inicial de los textos de ayuda y créditos
                scrollY = menuTop,          // Desplazamiento de los textos en el menú con scroll
    			menuY, 						// Posición de la primera opción del menú
    			titleHeight,                // Altura del titulo
    			lineHeight,					// Alto de línea en el menú
    			panelWidth,					// Ancho de la ventana del menu del contador
    			panelHeight, 				// Alto de la ventana del menú del contador
    			hasConditionalItems,		// Hay opciones condicionadas por el sonido
    			selectedGameType,           // Modo de juego seleccionado
                selectedDifficulty;         // Dificultad seleccionada
    public String footerText;              // Pie en las opciones
    public String profileName;             // Nombre del jugador
    public long splashStartTime;           // Momento en que se inicia el splash
    public PixelFont font;     // Tipo de letra de los mensajes
    public boolean stateInicial = false,
    				selectionChanged,   // Si el usuario cambió de selección
    				exitRequested = false; // Si se ha pulsado la opción de salir
    public Vector profileNames,         // Almacena los nombres de los jugadores existentes
    			   rankNames,			// Almacena los nombres de los 5 primeros del ranking
    			   rankScores,			// Almacena las puntuaciones de los 5 primeros del ranking
    			   rankLevels,			// Almacena los niveles de los 5 primeros del ranking
    			   levelRecords;		// Almacena los récords del perfil seleccionado
    public boolean enteringName = false; // Entrar texto de nombre de perfil	
    public int listY,                   // Posición de la lista en pantalla
    			titleY,                  // Posición del título
    			listOffset;              // Primer elemento visible en la lista
    public int[] pixels = null;     // Píxeles del fondo oscurecido
    public boolean needsBackdrop = false;	// Fondo oscurecido pendiente
    /**
     * gameMode decides whether paint, keyPressed and run() serve the menu or hand over to puzzle.
     */
    public int gameMode, backKey = RESET_KEY;  // Modo de juego (menú o desarrollo)
    public PuzzleGame puzzle = null;
    public int rankingMode = 0; // Modo de juego del ranking o progreso
    public int screenHeight;	// Alto de la pantalla
    
	// Variables de la máquina de estados del teclado
	public String playerName = ""; // Nombre tecleado por el usuario
	/**
	 * Multi-tap state: the current letter within the key group, the last group pressed, and when
	 * it was pressed.
	 */
	public byte letterIndex = 0;	// Posición dentro del carácter actual
	public byte lastKeyGroup = 0;	// Grupo del último que se pulsó
	public byte maxNameLength = 8; // Número máximo caracteres
	public long lastKeyTime = 0L;	// Momento en que fue pulsada la última tecla
	public int graphWidth,			// Ancho del gráfico
				graphX,			    // Posición del gráfico en pantalla
				graphY,             // Posición y
				titleX,             // Posición X del título
				rowStartY,          // Posición de la fila en el ranking
				logoY,          	// Posición del logotipo
				labelStepX,			// Incremento de los textos de referencia del eje X
				labelStepY;			// Incremento de los textos de referencia del eje Y
	
	// Teclas (letras)
    public static final char[][] KEY_LETTERS={  {'A','B','C'},
    											{'D','E','F'},
    											{'G','H','I'},
    											{'J','K','L'},
    											{'M','N','O'},
                                                {'P','Q','R','S'},
                                                {'T','U','V'},
                                                {'W','X','Y','Z'}  };
    
    /**
     * Sprites must be loaded before startApp, because it starts the thread that paints the splash.
     */
    public MenuCanvas(Multrix midlet)
    {
        this.midlet=midlet;
        font=new PixelFont(); 
        titleHeight=font.getLineHeight();	// Alto del titulo general
        lineHeight=font.height;
        panelWidth=100;						// Ancho de la ventana del menu del contador
        panelHeight=111;					// Alto de la ventana del menú del contador
        loadSprites(); // Carga de imágenes
        startApp();
    }
    
    /**
     * Obtiene el alto de la pantalla
     */
    private void updateScreenHeight() { screenHeight = getHeight();}
    /**
     * 	Método para devolver la tecla soft izquierda a su valor por defecto
     */
    private void resetBackKey() { backKey = RESET_KEY;}	
	  
    //**************************************** Carga y descarga de memoria
    
    private static void loadSprites()
    {
        // Loads sprites 0 to 6 except PROGRESS_IMAGE. An exception from createImage ends the
        // remaining loads silently through the outer catch.
        try
        {
            for(int i=0; i<7; i++)
            {
                if(i==PROGRESS_IMAGE) continue; // Se carga al mostrar progreso o ranking
                
                Multrix.sprites[i]=Image.createImage(Multrix.spritesn[i]);
                // Spins until getWidth on the new image completes without an exception.
                intentar: while(true)
                    try //Reintenta hasta que la imagen responde
                    {
                        Multrix.sprites[i].getWidth();
                        break intentar;
                    }
                    catch(Exception e)
                    {}
            }
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Clears 21 slots, so Multrix.sprites must have at least 21 entries.
     */
    public static void unloadSprites() 
    {
    	for (int x=0;x<21;x++)
    		if (Multrix.sprites[x]!=null) 
    			Multrix.sprites[x]=null;
        System.gc();
    }
    
    public static void unloadSprite(int index)
    {
    	if (Multrix.sprites[index]!=null)
    	{
    		Multrix.sprites[index]=null;
    		System.gc();
    	}
    }
    
    private void startApp()
    {
        if (loadSoundSetting())
            Multrix.soundOn=1;
        
        // The state is set before the thread starts so that the first repaint already shows the
        // splash.
        state=SPLASH;
        new Thread(this).start();   
        midlet.display.setCurrent(this);
    }

    /** 
	 * Método para obtener las opciones del menú visibles
	 */
	private int countVisibleItems()
	{
		int visibleItems=menuItems.length;
		
		hasConditionalItems=0;
	
		for (int x=0;x<menuItems.length;x++)
		{
			if (menuItems[x].charAt(0)=='@')
			{
				hasConditionalItems=1;
				visibleItems--;
			}
			else if (menuItems[x].charAt(0)=='&')
				visibleItems--;
		}
		
		return visibleItems;
	}
	
	/** Rellena el vector de opciones con las opciones visibles para el usuario
	 * @param visibleI número de opciones visibles
	 */
	private void buildVisibleItems(int visibleI)
	{
		// Construye el array con las opciones visibles
		
			visibleItems=new String[visibleI];
			// With sound on, the '@' entry is skipped and its partner is shown. With sound off,
			// the '@' entry is shown without its prefix and x++ skips the partner. Example:
			// {"A","@X","#Y","B"} gives A,Y,B with sound on and A,X,B with sound off.
			int t=0;
		
			for (int x=0;x<menuItems.length;x++)
			{
				String texto=menuItems[x];
				
				if (texto.charAt(0)=='#')
					texto=texto.substring(1);
				else if (texto.charAt(0)=='&')
					continue;
				else if (texto.charAt(0)=='@')
				{
					if (Multrix.soundOn!=0)
						continue;
					else
					{
						texto=texto.substring(1);
						x++;
					}
				}
				
				visibleItems[t++]=texto;
			}
	}
    
    //**************************************** Preparación de cada estado
    /**
     * Prepara el siguiente menú
     */
    private void setupScreen()
    {
    	// Each branch sets the layout for the new state. Centred menus use (panelHeight/2) minus
    	// half the block height, plus 2. Example: panelHeight 111, 6 items, lineHeight 10 gives
    	// 55-(65>>1)+2=25.
    	int elementsVisible;
    	
    	needsRedraw=true;
    	midlet.stop_cancion();
    	
    	selectionChanged=false;
    	
        if (state==M_MAIN)
        {
        	midlet.play_cancion();
            returnState=M_MAIN;
            
            // The selection stays on index 1 only after the sound entry was toggled in a menu that
            // has it; otherwise it returns to the first entry.
            if (selectedIndex==1 && hasConditionalItems==1) // Tras alternar el sonido
            	// se mantiene la opción seleccionada
            	;
            else
            	selectedIndex=0; // Resetea la opción seleccionada
            
            menuItems=Multrix.T_MENU;
            elementsVisible=countVisibleItems();
        	buildVisibleItems(elementsVisible);
            // Centra el menú
        	menuY=(panelHeight>>1)-((elementsVisible*lineHeight)+(1*(elementsVisible-1))>>1);
        	menuY+=2;
        }
        else if (state==M_SUBMENU)
        {
        	midlet.play_cancion();
        	returnState=M_SUBMENU;

        	if (selectedIndex==1 && hasConditionalItems==1) // Tras alternar el sonido
            	// se mantiene la opción seleccionada
            	;
            else
            	selectedIndex=0; // Resetea la opción seleccionada
        	
        	menuItems=Multrix.T_SUBMENU;
        	elementsVisible=countVisibleItems();
        	buildVisibleItems(elementsVisible);
        	// Centra el menú
            menuY=(panelHeight>>1)-((elementsVisible*lineHeight)+(1*(elementsVisible-1))>>1);
            menuY+=2;
        }
        else if(state==M_STATS)
        {
            selectedIndex=0;
            menuItems=Multrix.T_STATS;
            // The progress background is released here; PROGRESO and CLASIFICACION create it
            // again.
            if (Multrix.sprites[PROGRESS_IMAGE]!=null)
            	unloadSprite(PROGRESS_IMAGE);
            elementsVisible=countVisibleItems();
        	buildVisibleItems(elementsVisible);
            // The block height uses a 3-pixel gap between items here, against 1 in the main and
            // pause menus.
            menuY=(panelHeight>>1)-((elementsVisible*lineHeight)+(3*(elementsVisible-1))>>1);
            menuY+=2;
        }
        else if(state==O_ABOUT)
        {
        	// Centres the credit block on screen; drawTextPanel draws four lines starting at
        	// menuTop.
        	menuTop=(screenHeight>>1)-((4*lineHeight+6)>>1);
        	menuItems=Multrix.T_OPTIONS_ABOUT;
        }
        else if(state==O_HELP)
        {
        	menuTop=7;
        	menuItems=Multrix.T_OPTIONS_HELP;
        }
        else if(state==O_WAP)
        {
            footerText="WAP.PORTAL.EXAMPLE";
            // Centres two lines, the message and the footer, with a 3-pixel gap. drawMessage shows
            // T_MENU[4] as the message.
            menuY=(screenHeight>>1)-((2*lineHeight+3)>>1);
            menuItems=Multrix.T_MENU;
        }
        else if (state==M_PROFILES)
        {	// Elección de perfil
        	loadProfileNames();
        	// There is nothing to show with no profiles, so this falls back to the stats menu. The
        	// next paint runs setupScreen again.
        	if (mode==VER_PERFILES && profileNames.size()==0)
        	{
        		state=M_STATS;
        		stateChanged=true;
        	}
        	else
        	{
        		selectedIndex=0;
            	listOffset=0;
            	titleY=7;
            	int listTop=titleY+lineHeight;
            	// Centres four rows below the title within 112 pixels. Example: lineHeight 10
            	// gives listTop 17 and listY 17+47-27=37.
            	listY=listTop+(((112-listTop)>>1)-(((lineHeight*4)+15)>>1));
        	}
        }
        else if (state==PROFILE)
        {	// Indicar si el perfil es correcto
        	needsRedraw=true;
        	// The box is as wide as the first confirm text plus 10 and 4*lineHeight+25 high,
        	// centred on the popup at (cX,cY). Example: lineHeight 10 gives boxHeight 65 and boxY
        	// 2+55-32=25.
        	boxWidth=PixelFont.measureWidth(Multrix.T_SINOERASE[0])+10;
            boxHeight=3*lineHeight+15;
            boxHeight+=lineHeight;
            boxHeight+=10;
            boxX=cX+(panelWidth>>1)-(boxWidth>>1);
            boxY=cY+(panelHeight>>1)-(boxHeight>>1);
            titleLineY=boxY+5;
            int optionsTop=titleLineY+lineHeight;
            // Centres three option rows, pitch lineHeight+3, in the box below the title line.
            inputY=optionsTop+(((boxY+boxHeight-optionsTop)>>1)-(((lineHeight*3)+9)>>1));
            menuItems=Multrix.T_CUADROPERFIL;
            // This writes into the Multrix.T_CUADROPERFIL array itself, so its first entry keeps
            // the last profile name shown.
            menuItems[0]=profileName;
            selectedIndex=0;
            // The option button width is taken from a fixed sample string and centred on x=64.
            optionWidth=PixelFont.measureWidth("SELECCIONAA")+4;
            optionX=64-(optionWidth>>1);
            return;
        }
        else if(state==EXIT || state==CAMBIOJUGADOR)
        {   // Confirmación de salida o de cambio de usuario
        	needsRedraw=true;
        	boxWidth=PixelFont.measureWidth(Multrix.T_SINOERASE[0])+10;
            boxHeight=3*lineHeight+15;
            boxHeight+=lineHeight;
            boxHeight+=10;
            boxX=cX+(panelWidth>>1)-(boxWidth>>1);
            boxY=cY+(panelHeight>>1)-(boxHeight>>1);
            titleLineY=boxY+5;
            int optionsTop=titleLineY+lineHeight;
            // Confirm dialogs centre two option rows, where PROFILE and LEVEL centre three.
            inputY=optionsTop+(((boxY+boxHeight-optionsTop)>>1)-(((lineHeight*2)+6)>>1));
            menuItems=Multrix.T_SINOERASE;
        	selectedIndex=0;
        	optionWidth=PixelFont.measureWidth("SELECCIONA")+4;
        	optionX=64-(optionWidth>>1); 
        }
        else if(state==M_GAMEMODE)
        {	// Selección del modo de juego
        	needsRedraw=true;
            // needsBackdrop is cleared in drawMenuBox only when pixels is set.
            if (mode==PROGRESO || mode==CLASIFICACION) needsBackdrop=true;
        	boxWidth=PixelFont.measureWidth(Multrix.T_SINOERASE[0])+10;
            boxHeight=3*lineHeight+15;
            boxHeight+=lineHeight;
            boxHeight+=10;
            boxX=cX+(panelWidth>>1)-(boxWidth>>1);
            boxY=cY+(panelHeight>>1)-(boxHeight>>1);
            titleLineY=boxY+5;
            int optionsTop=titleLineY+lineHeight;
            inputY=optionsTop+(((boxY+boxHeight-optionsTop)>>1)-(((lineHeight*2)+6)>>1));
            menuItems=Multrix.T_GAMEMODE;
        	selectedIndex=0;
        	optionWidth=PixelFont.measureWidth("SELECCIONA")+4;
        	optionX=64-(optionWidth>>1); 
		}
        else if(state==LEVEL)
        {	// Selección de la dificultad
        	needsRedraw=true;
        	boxWidth=PixelFont.measureWidth(Multrix.T_SINOERASE[0])+10;
            boxHeight=3*lineHeight+15;
            boxHeight+=lineHeight;
            boxHeight+=10;
            boxX=cX+(panelWidth>>1)-(boxWidth>>1);
            boxY=cY+(panelHeight>>1)-(boxHeight>>1);
            titleLineY=boxY+5;
            int optionsTop=titleLineY+lineHeight;
            inputY=optionsTop+(((boxY+boxHeight-optionsTop)>>1)-(((lineHeight*3)+9)>>1));
            menuItems=Multrix.T_LEVEL;
        	selectedIndex=0;
        	optionWidth=PixelFont.measureWidth("SELECCIONA")+4;
        	optionX=64-(optionWidth>>1);
        }
        else if (state == PROGRESO)
        {	// Muestra grafica de progreso para el perfil seleccionado
			int freeHeight;
			loadProfileLevels(profileName,rankingMode);
			
			// The plot is square, about three quarters of the free height, rounded up to a
			// multiple of 4. Example: lineHeight 10 gives freeHeight 91, then 22*3=66, then 68.
			freeHeight=105-lineHeight-4;  // Se ajusta el tamaño del gráfico
			graphWidth=freeHeight>>2;
			graphWidth+=graphWidth<<1;
			
			while (graphWidth%4!=0) graphWidth++; // Se hace múltiplo de 4
				
			try
			{
				Multrix.sprites[PROGRESS_IMAGE] = Image.createImage(Multrix.spritesn[PROGRESS_IMAGE]);
			} catch (Exception e) {}
			
			// levelRecords holds (points, difficulty) pairs, so even indices are scores. The Y
			// maximum starts at 4 and is rounded up to a multiple of 3. Example: best score 10
			// gives 12 and labelStepY 4.
			int max=4,ganados=0;
			// Se recorre en una pasada al vector para determinar el max
			for (int x=0;x<(levelRecords.size()>>1);x++)
			{
				int valor=((Integer)levelRecords.elementAt(ganados)).intValue();
				if (valor>max)
					max = valor;
				ganados+=2;
			}
			
			while (max%3!=0)
				max++;
			labelStepY=max/3;
			
			// The X range is the number of games, at least 4, rounded up to a multiple of 4.
			// Example: 6 games gives 8 and labelStepX 2.
			max=4;ganados=levelRecords.size()>>1; // Número de pruebas para mostrar
			if (ganados>max) max=ganados;
			while (max%4!=0) max++;
			labelStepX=max/4;
			// Example with graphWidth 68 and freeHeight 91: graphX = 64-34+5 = 35 and graphY =
			// 23+45-34-5 = 29.
			graphX=64-(graphWidth>>1)+5;
			
			graphY=23+(freeHeight>>1)-(graphWidth>>1)-5;
			
			logoY=11-(titleHeight>>1);
			
			titleX=64-(PixelFont.measureWidth(profileName)>>1);
		}
        else if (state == CLASIFICACION)
        {	// Muestra el ranking de jugadores por modo de juego
        	loadRanking(rankingMode);
        	// An empty ranking goes back to mode selection without drawing.
        	if(rankNames.isEmpty()) // Si no encuentra nada en el ranking
        	{	// Vuelve a la selección de modo
        		state = M_GAMEMODE;
        		stateChanged = true;
        		return;
        	}
        	try
			{
				Multrix.sprites[PROGRESS_IMAGE] = Image.createImage(Multrix.spritesn[PROGRESS_IMAGE]);
			} catch (Exception e) {}
			
        	sortRanking(rankNames,rankScores,rankLevels);
        		
        	int freeHeight=105-lineHeight-4;
			 			
        	logoY=11-(Multrix.sprites[RANKING_IMAGE].getHeight()>>1);
			
			titleX=64-(Multrix.sprites[RANKING_IMAGE].getWidth()>>1);
			// Centres five rows at lineHeight pitch below y=23. Example: lineHeight 10 gives
			// 45-25+23 = 43.
			rowStartY=(freeHeight>>1)-((5*lineHeight)>>1)+23;
		}
   	}
 
//***************************************** Dibujos	
    
    /**
     * Dibuja el icono de la esquina inferior derecha
     * @param g
     */
    public final void drawCornerIcon(Graphics g)
    {
    	int x;
    	x=128-Multrix.sprites[CORNER_IMAGE].getWidth();
    	g.drawImage(Multrix.sprites[CORNER_IMAGE], x, screenHeight-Multrix.sprites[CORNER_IMAGE].getHeight(),
    			Graphics.TOP|Graphics.LEFT);
    }
    
    /**
     * Dibuja la gráfica de progreso
     * @param g
     */
    private void drawGraph(Graphics g)
    {
    	// The screen is drawn once per entry; keys are checked on every frame. pendingAction is
    	// cleared by paint after the state change is applied.
    	if (needsRedraw)
		{
    		needsRedraw=false;
    		g.drawImage(Multrix.sprites[PROGRESS_IMAGE],0,0,Graphics.TOP|Graphics.LEFT);
    		
    		drawCornerIcon(g);
			
			// Pone título del perfil en la parte superior:
			font.setColor(BLANCO);
			g.setColor (BLANCO);
			font.drawTall(g,titleX, logoY, profileName);
			font.setColor(BLANCO);
			
			// Pone los tipos de dificultad
			String facil=Multrix.T_LEVEL[1],
	        	   medio=Multrix.T_LEVEL[2],
	        	   dificil=Multrix.T_LEVEL[3];
					    
	        int facilWidth=PixelFont.measureWidth(facil);
	        int medioWidth=PixelFont.measureWidth(medio);
	        int dificilWidth=PixelFont.measureWidth(dificil);
	        
	        // Each legend label is followed by a 7-pixel colour square. The 27 covers the gaps and
	        // the last square, so the strip is centred.
	        int legendX=64-((facilWidth+medioWidth+dificilWidth+27)>>1); //centrado
	        font.drawPlain(g,legendX,128-lineHeight,facil);
		  	font.drawPlain(g,legendX+facilWidth+8,128-lineHeight,medio);
		  	font.drawPlain(g,legendX+facilWidth+medioWidth+16,128-lineHeight,dificil);
			
			// Pone los cuadrados de color de cada dificultad
			g.setColor(FACIL_VERDE);
		  	g.fillRect(legendX+facilWidth,118,7,7);	// Tamaño cuadrado fijo=7
		   	g.setColor(BLANCO);
		   	g.fillRect(legendX+facilWidth+9+medioWidth,118,7,7);
		   	g.setColor(Q_MET);
			g.fillRect(legendX+facilWidth+9+medioWidth+9+dificilWidth,118,7,7);

        	// Dibuja ejes X e Y
		  	g.setColor(BLANCO);
		 	// A zero width or height makes drawRect draw a single line, used here for the axes.
		 	g.drawRect(graphX, graphY, 0, graphWidth-1);
		   	g.drawRect(graphX, graphY+graphWidth, graphWidth-1, 0);
		   	
		   	int originX=graphX; //punto X origen
		   	int originY=graphY+graphWidth; // Punto de inicio del eje desde abajo
		   	// The axes span four label steps. Example: labelStepY 4 gives totalY 16, with labels 0
		   	// to 16.
		   	int totalX=labelStepX*4;
		   	int totalY=labelStepY*4;
		   	int rx=graphX,ry=graphY+graphWidth;			// Marcas del eje X
		   	int coordx=graphX,coordy=graphY+graphWidth;	// Marcas del eje Y
		   	// X labels start at 1 while game x is plotted at tick x, so the first game sits at the
		   	// origin under label 1.
		   	int labelX=1,labelY=0;
		   	int step=graphWidth/4;
		   	int count=levelRecords.size()>>1;
			
			// Textos referencia ejes X e Y
			for (int y=0;y<5;y++)
			{
				g.setColor(BLANCO);
				font.setColor(BLANCO);
				g.drawRect(rx,ry,0,5);
				font.drawPlain(g,rx-(PixelFont.measureWidth(""+labelX)>>1),
								ry+6,""+labelX);	// Pinta numeros eje X
				
				g.drawRect(coordx-5,coordy,4,0);
				font.drawPlain(g,coordx-PixelFont.measureWidth(""+labelY)-5,
						coordy-(lineHeight>>1),""+labelY); //pinta numeros eje Y
				
				labelX+=labelStepX;
				labelY+=labelStepY;
				rx+=step;
				coordy-=step;
			}
			int prevX=0,prevY=0;
			int rec=0;
			
			for (int x=0;x<count;x++)
			{
				int pos=((Integer)levelRecords.elementAt(rec)).intValue();
				
				// Dificultad de la partida
				int tipo=((Integer)levelRecords.elementAt(rec+1)).intValue();
				if (tipo==0)
					g.setColor(FACIL_VERDE);
				else if (tipo==1)
					g.setColor(BLANCO);
				else
					g.setColor(Q_MET);
				// Multiplying before dividing keeps the integer scale. Example: graphWidth 68,
				// totalX 8 and game 2 give 17 pixels; a score of 10 with totalY 16 sits 42 pixels
				// above the axis.
				int px=graphWidth*x/totalX+originX;
				int py=originY-graphWidth*pos/totalY;
				// A 7x7 square centred on the point, coloured by difficulty as in the legend.
				g.fillRect(px-3,py-3,7,7);
				if (x!=0)
				{
					g.setColor(BLANCO);
					g.drawLine(prevX,prevY,px,py);
				}			
				prevX=px;
				prevY=py;
				rec+=2;
			 }
		}		
		if (pendingAction==PRESS_A)
		{
			state=M_STATS;
			stateChanged = true;
			return;
		}
		if (pendingAction==PRESS_BACK) // Vuelve a la selección de modo
		{
			state=M_GAMEMODE;
			stateChanged = true;
		}
    }
    
    /**
     * Dibuja el ranking de tops 5
     * @param g
     */
    private void drawRanking(Graphics g)
    {
    	if (needsRedraw)
		{
    		needsRedraw=false;
    		g.drawImage(Multrix.sprites[PROGRESS_IMAGE],0,0,Graphics.TOP|Graphics.LEFT);
    		
    		drawCornerIcon(g);
			
			// Pone los tipos de dificultad
			font.setColor(BLANCO);
			String facil=Multrix.T_LEVEL[1],
	        	   medio=Multrix.T_LEVEL[2],
	        	   dificil=Multrix.T_LEVEL[3];
					    
	        int facilWidth=PixelFont.measureWidth(facil);
	        int medioWidth=PixelFont.measureWidth(medio);
	        int dificilWidth=PixelFont.measureWidth(dificil);
	        int legendX=64-((facilWidth+medioWidth+dificilWidth+27)>>1); // Centrado
	            
	        font.drawPlain(g,legendX,128-lineHeight,facil);
	        font.drawPlain(g,legendX+facilWidth+8,128-lineHeight,medio);
			font.drawPlain(g,legendX+facilWidth+medioWidth+16,128-lineHeight,dificil);
					
			// Pone los cuadrados de color de cada dificultad
			g.setColor(FACIL_VERDE);
			g.fillRect(legendX+facilWidth,118,7,7);
		   	g.setColor(BLANCO);
		   	g.fillRect(legendX+facilWidth+9+medioWidth,118,7,7);
		   	g.setColor(Q_MET);
			g.fillRect(legendX+facilWidth+9+medioWidth+9+dificilWidth,118,7,7);
			g.setColor(BLANCO);
			
 			// Dibuja el título Top 5
			g.drawImage(Multrix.sprites[RANKING_IMAGE],titleX,logoY,Graphics.TOP|Graphics.LEFT);
			
			// The name column fits 8 wide characters, which matches maxNameLength. The score
			// column is centred in the rest of the width for a four-digit value.
			int rEx=15+font.getTextWidth("AAAAAAAA");
			int rSy=rEx+(((128-rEx)>>1)-(font.getTextWidth("2222")>>1));
			int ry=rowStartY;
			
			for (int x=0;x<rankNames.size();x++)
			{
				String nombre=(String)rankNames.elementAt(x);
				int puntuacion=((Integer)rankScores.
							elementAt(x)).intValue();
				int modo=((Integer)rankLevels.
							elementAt(x)).intValue();
				
				// Pone bullet de la fila
				if (modo==0)
					g.setColor(FACIL_VERDE);
				else if (modo==1)
					g.setColor(BLANCO);
				else
					g.setColor(Q_MET);
				g.fillRect(7,ry,7,7);
				
				// Nombre del jugador
				font.setColor(BLANCO);
				font.drawWide(g,15,ry,nombre);
				
				// puntuación
				font.drawWide(g,rSy,ry,""+puntuacion);	
				
				ry+=lineHeight;
				// No more than five rows are drawn even if the vector is longer.
				if (x==4) // Cinco elementos como máximo
					break;
			}
		}
		if (pendingAction==PRESS_A)
		{
			state=M_STATS;
			stateChanged = true;
			return;
		}
		if (pendingAction==PRESS_BACK) // Vuelve a la selección de modo
		{
			state=M_GAMEMODE;
			stateChanged = true;
		}
    }
    
    
    /**
     * States 1 to 3 and 40 to 52 are dispatched by range below. setupScreen runs first so that the
     * new state's layout exists before drawing. pendingAction is then cleared so the key that
     * caused the change is not handled a second time.
     */
    public final void paint(Graphics g)
    {
        if(gameMode==MODO_PUZZLE)
        {
        	puzzle.paint(g);
        	return;
        }

        if(stateChanged)   
        {
            setupScreen(); // Configura el siguiente estado
            stateChanged=false;
            pendingAction=0;
        }
        
        if(state==SPLASH)
        {
        	// Phase 0 draws the logo on white and records the time. Phase 1 shows the cover after
        	// 3000 ms and restarts the timer. Phase 2 sets SPLASH_END after another 3000 ms, and
        	// run() handles that state.
        	if(splashPhase==0)
            {
                resetBackKey();
            	// screenHeight is read only here, on the first splash frame, and every later
            	// layout uses it.
            	updateScreenHeight();
            	g.setColor(BLANCO);
            	g.fillRect(0,0,128,screenHeight);
                g.drawImage(Multrix.sprites[PRESENTACION],64-
                		(Multrix.sprites[PRESENTACION].getWidth()>>1),
                		(screenHeight>>1)-
                		(Multrix.sprites[PRESENTACION].getHeight()>>1),
            			Graphics.TOP|Graphics.LEFT);
                
                splashPhase=1;
                splashStartTime=System.currentTimeMillis();
                return;
            }
            else if (splashPhase==1)
            {
                long currentTime=System.currentTimeMillis();
                if ((currentTime-splashStartTime)>=3000)
                {
                    splashPhase=2;
                    g.drawImage(Multrix.sprites[PORTADA],0,0,Graphics.TOP|Graphics.LEFT);
                    // Nada más dibujar la portada se inicia su cuenta
                    splashStartTime=currentTime;
                }    
                return;
            }
            else
            {
                long currentTime=System.currentTimeMillis();
                if ((currentTime-splashStartTime)>=3000)
                    state=SPLASH_END;
                return;
            }
        }
        
        // Otros
        if(state==BACK_FROM_GAME) g.drawImage(Multrix.sprites[MENU_BACKGROUND],0,0,Graphics.TOP|Graphics.LEFT);
        else if (state>= M_MAIN && state<=M_SUBMENU)
        	drawMenuCommon(g);   // Menú principal, ranking/progreso y pausa
        else if (state==O_ABOUT)  // Los créditos
			drawTextPanel(g);
        else if(state==O_HELP) 		
        	drawScrollingText(g); // HELP del juego
        else if(state==O_WAP) 		
        	drawMessage(g); // Mensaje con la dirección WAP
        else if(state==M_PROFILES)	// Entra a elegir perfil
        	drawProfileList(g);
        else if (state>=PROFILE && state<=LEVEL) // Cuadros de confirmación y selección
        	drawMenuBox(g);
        else if (state==PROGRESO)
        	drawGraph(g); // Gráfica de resultados
        else if (state==CLASIFICACION)
        	drawRanking(g); // Top 5
    }
    
    /**
     * Dibuja un mensaje con el pie de texto
     * @param g
     */
    private void drawMessage(Graphics g)
    {
    	g.setColor(NEGRO);
    	g.fillRect(0,0,128,screenHeight);
    	drawCornerIcon(g);
    	// Centrado
    	int y=menuY;
    	int messageX=64-(PixelFont.measureWidth(menuItems[4])>>1);
    	int footerX=64-(font.getTextWidth(footerText)>>1);
    	font.setColor(BLANCO);
    	font.drawPlain(g,messageX,y,menuItems[4]);
    	y+=lineHeight;
    	y+=3;
    	g.setColor(BLANCO);
    	font.drawWide(g,footerX,y,footerText);
    	if (pendingAction==PRESS_A || pendingAction==PRESS_BACK)
        {
    		state=returnState;
    		stateChanged = true;
        }
    }
    
    /**
     * Dibuja la ventana de créditos
     * @param g
     */
    private void drawTextPanel(Graphics g)
    {
    	if (needsRedraw)
    	{
    		g.setColor(NEGRO);
    		g.fillRect(0,0,128,screenHeight);
    		drawCornerIcon(g);
    		font.setColor(BLANCO);
    		int y=menuTop;
    		font.drawPlain(g,64-(PixelFont.measureWidth(menuItems[0])>>1),y,menuItems[0]);
    		y+=lineHeight+3;
    		font.drawPlain(g,64-(PixelFont.measureWidth(menuItems[1])>>1),y,menuItems[1]);
    		y+=lineHeight+3;
    		font.drawPlain(g,64-(PixelFont.measureWidth(menuItems[2])>>1),y,menuItems[2]);
    		y+=lineHeight+3;
    		font.drawPlain(g,64-(PixelFont.measureWidth(menuItems[3])>>1),y,menuItems[3]);
    			
    		needsRedraw=false;
    	} 
    	if (pendingAction==PRESS_A || pendingAction==PRESS_BACK)
        {
    		stateChanged = true;
    		state=returnState;
        }
	}
    
    /**
     * Dibuja la ayuda con scroll. Las líneas que siguen a una línea en blanco
     * van con un color distinto al resto
     * @param g
     */
    private void drawScrollingText(Graphics g)
    {
    	if(needsRedraw)
    	{
    		// The clip limits this full redraw to the popup panel.
    		g.clipRect(cX,cY,panelWidth,panelHeight);
    		g.setColor(NEGRO);
    		g.fillRect(0,0,128,screenHeight);
    		g.setColor(Q_MET);
    		g.drawRoundRect(cX,cY,panelWidth-1,panelHeight-1,10,10);
    		drawCornerIcon(g);
    		scrollY=menuTop;
    		for (int x=0;x<menuItems.length;x++)
    		{
    			// Lines are 25 pixels apart and drawn only if a 13-pixel line fits within 0 to
    			// 112. The first line, and any line after a " " line, takes the heading colour.
    			if (scrollY>=0 && scrollY+13<=112) // Si la línea cabe en la ventana
	    		{
    				if (x!=0 && menuItems[x-1].compareTo(" ")!=0)
    					font.setColor(BLANCO);
    				else
    					font.setColor(Q_MET);
    				int lineX=64-(PixelFont.measureWidth(menuItems[x])>>1);
	    			// Centrado de la línea 
    				font.drawPlain(g,lineX,scrollY,menuItems[x]);
    			}
    			else if (scrollY+13>112) // Las siguientes ya no caben
    				break;
    			scrollY+=25;
    		}
    		needsRedraw=false;
    	}
    	if(pendingAction==PRESS_DOWN)
			{
				// Scrolling down is allowed only while the last line reached sits low enough that
				// more text follows. Scrolling up stops once menuTop is back at 7.
				if (scrollY>112-lineHeight-20)
				{
					menuTop-=25;
					needsRedraw=true;
				}
					pendingAction=0;
					return;
			}
			else if(pendingAction==PRESS_UP)
			{
				if (menuTop<7)
				{
					menuTop+=25;
					needsRedraw=true;
				}
				pendingAction=0;
				return;
			}
			else if(pendingAction==PRESS_A || pendingAction==PRESS_BACK)
			{
				stateChanged = true;
				state=returnState; // Pasa al estado siguiente
			}
    }
    
    /**
     * Procesa la opción seleccionada
     */
    private void handleSelection() 
    {
    	// Set first so that every branch below triggers setupScreen on the next paint.
    	stateChanged=true;
        if(state==M_MAIN)      // Menú principal
		{
        	// With no '@' entry in the menu, the sound slot is absent, so visible indices from 1
        	// upward shift by one to keep realPos numbering fixed. Example: selectedIndex 1 gives
        	// realPos 2 (help).
        	int realPos=selectedIndex;
        	
        	if (hasConditionalItems==0 && selectedIndex>=1)
        		realPos++;
        	
            if (realPos==0) 			// Jugar
            {
            	state=M_PROFILES;
            	mode=JUGAR;
            }
            else if (realPos==1 ) 	// Encender/apagar la música
            {
            	Multrix.soundOn=(Multrix.soundOn+1)%2;
            	state=M_MAIN; // Sigue en esta opción
            }
            else if (realPos==2) 	// Ayuda
            	state=O_HELP;
            else if (realPos==3) 	// Dirección WAP
            	state=O_WAP;
            else if (realPos==4) 	// Créditos
            	state=O_ABOUT;
            else if (realPos==5) 	// Progreso
            	state=M_STATS;
            else if(realPos==6)		// Salir
            {
            	state=EXIT;
            	stateChanged=true;
            }
  		}
  		else if(state==M_SUBMENU)
  		{
  			int realPos=selectedIndex;
        	
        	if (hasConditionalItems==0 && selectedIndex>=1)
        		realPos++;
        	
        	if(realPos==0) // Continuar
        	{
        		midlet.stop_cancion();
        		state=LEAVE_MENU;
        	}
  			else if (realPos==1) // Encender/apagar el sonido
  			{
  				Multrix.soundOn=(Multrix.soundOn+1)%2;
            	state=M_SUBMENU; 							// Sigue en esta opción
  			}
  			else if (realPos==2) //Ayuda
  				state=O_HELP; 
  			else if (realPos==3) // Dirección WAP
  				state=O_WAP;
  			else if (realPos==4) // Créditos
  				state=O_ABOUT;
  			else if (realPos==5) // Progreso
  				state=M_STATS;
  			else if (realPos==6) // Cambio de usuario
  			{
  				state=CAMBIOJUGADOR;
  				stateChanged=true;
  			}
 		}
  		else if(state==M_STATS)
  		{	// Entra en ranking o en progreso
  			if (selectedIndex==0)
  			{
  				// With a game running, progress skips profile selection and uses the current
  				// profile.
  				if (puzzle!=null) // Hay juego iniciado
  				{
  					state=M_GAMEMODE;
  					mode=PROGRESO;
  					stateChanged=true;
  					return;
				}
  				// No hay juego iniciado: se elige el perfil
  				state=M_PROFILES;
  				mode=VER_PERFILES;
  				stateChanged=true;
  				return;
  			}
  			if (selectedIndex==1)	// Entra al ranking
  			{
  				state=M_GAMEMODE;
  				mode=CLASIFICACION;
  				stateChanged=true;
  				return;
  			}
  		}
  		else if(state==PROFILE)
  		{
  			if (selectedIndex==0)
  			{
  				state=M_GAMEMODE;
  				stateChanged=true;
  				return;
  			}
  			if (selectedIndex==1)
  			{
  				state=CAMBIOJUGADOR;
  				stateChanged=true;
  				return;
  			}
  			if (selectedIndex==2)
  			{
  				state=M_PROFILES;
  				stateChanged=true;
  				return;
  			}
  		}
  		else if(state!=CAMBIOJUGADOR && state!=EXIT)
  		{
  			if(state==M_GAMEMODE)
  			{
  				if (mode!=PROGRESO && mode!=CLASIFICACION)
  				{	// Modo de juego de la partida
  					selectedGameType=selectedIndex;
  					state=LEVEL;
  					stateChanged=true;
  					return;
  				}
  				// Modo de juego del ranking o progreso
  				rankingMode=selectedIndex;
  				// mode holds PROGRESO or CLASIFICACION here and is used directly as the next
  				// state.
  				state=mode;
  				stateChanged=true;
  				return;
  			}
  			if(state==LEVEL) // Selección de dificultad
  			{
  				selectedDifficulty=selectedIndex;
  				// LEAVE_MENU ends the menu loop in run(), which then builds the game from
  				// selectedGameType and selectedDifficulty.
  				state=LEAVE_MENU;
  				stateChanged=true;
  			}
  		}
  		else	// Confirmación de salida o de cambio de usuario
  		{
  			// In these dialogs option 0 backs out and option 1 confirms.
  			if (selectedIndex==0)
  			{
	  			if (puzzle==null)
	  			{
	  				if (state==EXIT)
	  					state=M_MAIN;
	  				else
	  					state=PROFILE;
	                stateChanged=true;
	                return;
	  			}
	  			state=M_SUBMENU;
	  			stateChanged=true;
	  			return;
  			}
  			if (selectedIndex==1)
  			{
	  			if (puzzle==null)
				{
                	if(state==EXIT)
                	{
                		midlet.stop_cancion();
                		// The sound setting is stored only on this path, the confirmed exit.
                		saveSoundSetting((byte)Multrix.soundOn);	                		
                		exitRequested = true;
                		state = LEAVE_MENU;
                		return;
                	}
            		// Borra el perfil y va a elegir perfil
            		deleteProfile(profileName);
            		state=M_PROFILES;
            		stateChanged=true;
                    return;
				}
	  			// Partida en curso
  				puzzle.releaseResources();
            	puzzle=null;
                System.gc();
                state=M_MAIN;
                stateChanged=true;
                selectedIndex=0;
                return;
  			}
  		}
    }
    
    //**************************************** Dibujo del menú
    /**
     * @param g (Cuadro de menú)
     */
    private void drawMenuBox(Graphics g)
    {	
    	if(needsRedraw)
    	{
    		if (pixels!=null && needsBackdrop)
	    		needsBackdrop=false;
	    	// Dibujo del cuadro principal
	    	g.setColor(GRIS3);
	        g.fillRect(boxX+2,boxY+2,boxWidth+2,boxHeight+2);// Sombra
	 
	        g.setColor(GRIS4);
	        g.fillRect(boxX,boxY,boxWidth,boxHeight); // Fondo
	        
	        g.setColor(BLANCO);
	        g.drawRect(boxX+2,boxY+2,boxWidth-4,boxHeight-4); //Caja centrada con el fondo

	        // menuItems[0] is the box title; options come from menuItems[1..], so selectedIndex
	        // counts from the second entry.
	        int pos=64;
	        int halfTitleWidth=PixelFont.measureWidth(menuItems[0]);
	        halfTitleWidth>>=1;
	        pos-=halfTitleWidth;
	                
	        font.setColor(Q_MET);
	        font.drawPlain(g,pos, titleLineY, menuItems[0]);
	        
	        // Opciones dentro del cuadro
	        int y=inputY;
	        
	        for (int x=1;x<menuItems.length;x++)
	        {
	        	// Cuadro opción
	            g.setColor(NEGRO);
	            g.drawRect(optionX-1,y-1,optionWidth+1,lineHeight+3);
	            // Relieve opción
	            if (x-1==selectedIndex)
	            {
	                g.setColor(NEGRO);
	                g.drawRect(optionX-1,y-1,optionWidth+1,0);
	                g.drawRect(optionX-1,y-1,0,lineHeight+3);
	                
	                g.setColor(BLANCO);
	            	g.fillRect(optionX,y,optionWidth,lineHeight+2);
	                
	                font.setColor(NEGRO);
	            }
	            else //Relieve blanco
	            {
	                g.setColor(NEGRO);
	                g.drawRect(optionX-1+optionWidth+1,y-1,0,lineHeight+3);
	                g.drawRect(optionX-1,y-1+lineHeight+3,
	                		optionWidth+1,0);
	
	                font.setColor(BLANCO);
	            }
				  
				pos=64-
					(PixelFont.measureWidth(menuItems[x])>>1);
				font.drawPlain(g,pos,y+1,menuItems[x]);
				y+=lineHeight; y+=3;
	        }
        	needsRedraw=false;
			// Confirm dialogs repaint the background only in the 10x10 bottom-right corner instead
			// of drawing the corner icon. The clip stays set for the rest of this paint.
			if (state==CAMBIOJUGADOR || state==EXIT)
			{
				g.clipRect(118,screenHeight-10,10,10);
	    		g.drawImage(Multrix.sprites[MENU_BACKGROUND],0,0,Graphics.TOP|Graphics.LEFT);			
			}
			else
				drawCornerIcon(g);
    	}
        //Comprobaciones e opciones del scroll para el menú
	    if (pendingAction==PRESS_DOWN)
		{
	    	// Wraps over menuItems.length-1 options, leaving out the title. Example: title plus 3
	    	// options cycles 0,1,2.
	    	selectedIndex=(selectedIndex+1)%(menuItems.length-1);
		    pendingAction=0;
		    needsRedraw=true;
		    return;
		}
		else if (pendingAction==PRESS_UP)
		{
			selectedIndex--;
		    if (selectedIndex<0)
		    	selectedIndex=menuItems.length-2;
		    pendingAction=0;
		    needsRedraw=true;
		    return;
		}
		else if(pendingAction==PRESS_A)
		{	// Se procesa la opción con esta vuelta
			handleSelection();
			return;
		}
        else if(pendingAction==PRESS_BACK)
        {
			// Back from the profile or mode box returns to where the flow started, which is
			// recorded in mode and puzzle.
			if (state==PROFILE || state==M_GAMEMODE)
			{
    			if (mode==PROGRESO)
    			{
    				if (puzzle==null)
	    			{
	    				state=M_PROFILES;
	    				mode=VER_PERFILES;
	    			}
	    			else
	    				state=M_STATS;
    			}
    			else if (mode==CLASIFICACION)
    				state=M_STATS;
	    		else
	    			state=M_PROFILES;
	    		stateChanged=true;
			}
			else if(state==LEVEL) // Vuelve a la selección de modo
			{
				state=M_GAMEMODE;
				stateChanged=true;
			}
			pendingAction=0;
		}
    }
    
    /**
     * Dibuja el menú principal, el de ranking/progreso y el de pausa
     */
    private void drawMenuCommon(Graphics g)
    {
        drawCornerIcon(g);
        if(needsRedraw)
        {
        	g.drawImage(Multrix.sprites[MENU_BACKGROUND],0,0,Graphics.TOP|Graphics.LEFT);
            needsRedraw=false;
            int y=menuY;

            for(int x=0;x<visibleItems.length;x++)
            {
                String line=visibleItems[x];
                int xC=64-(PixelFont.measureWidth(line)>>1);
                xC+=2;          // Desplazado 2 píxeles a la derecha
                if (selectedIndex==x)
                {
                    g.setColor(Q_MET);
                    g.fillRoundRect(xC-2,y-2,PixelFont.measureWidth(line)+4,
                    						font.height+4,10,10);
                    font.setColor(BLANCO);
                    g.drawRoundRect(xC-4,y-2,PixelFont.measureWidth(line)+7,
                    						font.height+4,10,10);
                    font.drawPlain(g,xC,y,line);
                }
                else
                {
                    g.setColor(Q_CLA);
                    g.fillRoundRect(xC-2,y-2,PixelFont.measureWidth(line)+4,
                    						font.height+4,10,10);
                    font.setColor(NEGRO);
                    g.drawRoundRect(xC-4,y-2,PixelFont.measureWidth(line)+7,
                    						font.height+4,10,10);
                	font.drawPlain(g,xC,y,line);
            	} 
                y+=lineHeight+1;
            }
            lastHighlight=selectedIndex;
        }
      	if (selectionChanged)
      	{
    		selectionChanged=false;
      		{	// Desmarca la opción anterior
                // This redraws only the old and the new highlighted rows. Their y must match the
                // full-redraw pitch of lineHeight+1 used in the loop above, or stale highlights
                // are left behind.
                String line=visibleItems[lastHighlight];
                int y=menuY+(lineHeight*lastHighlight)+(1*lastHighlight);
                int xC=64-(PixelFont.measureWidth(line)>>1);
                xC+=2;          // Desplazado 2 píxeles a la derecha

                g.setColor(Q_CLA);

                g.fillRoundRect(xC-2,y-2,PixelFont.measureWidth(line)+4,
                						font.height+4,10,10);
                font.setColor(NEGRO);

                g.drawRoundRect(xC-4,y-2,PixelFont.measureWidth(line)+7,
                						font.height+4,10,10);
                font.drawPlain(g,xC,y,line);
            }
            
            // Marca la opción nueva
            String line=visibleItems[selectedIndex];
            int y=menuY+(lineHeight*selectedIndex)+(1*selectedIndex);
            int xC=64-(PixelFont.measureWidth(line)>>1);
            xC+=2;          // Desplazado 2 píxeles a la derecha
            g.setColor(Q_MET);

            g.fillRoundRect(xC-2,y-2,PixelFont.measureWidth(line)+4,
            						font.height+4,10,10);
            font.setColor(BLANCO);

            g.drawRoundRect(xC-4,y-2,PixelFont.measureWidth(line)+7,
            						font.height+4,10,10);
            font.drawPlain(g,xC,y,line);
        	lastHighlight=selectedIndex;
        }
        	//Comprobaciones e opciones del scroll para el menú
		if(pendingAction==PRESS_DOWN)
		{
			selectedIndex=(selectedIndex+1)%visibleItems.length;
			pendingAction=0;
			selectionChanged=true;
			return;
		}
		else if (pendingAction==PRESS_UP)
		{
			selectedIndex--;
		    if (selectedIndex<0)
		    	selectedIndex=visibleItems.length-1;
		    pendingAction=0;
		    selectionChanged=true;
		    return;
		}
		else if(pendingAction==PRESS_A)
		{
			pendingAction=0;
			// Se procesa la opción con esta vuelta
			handleSelection();
			return;
		}
        else if(pendingAction==PRESS_BACK)
        {
			// Back in the main or pause menu asks for exit confirmation. In the stats menu it
			// returns to returnState, set when those menus were last set up.
			if (state==M_MAIN || state==M_SUBMENU)
			{
				// Pregunta si desea salir
				state=EXIT;
				stateChanged=true;
				selectedIndex=0;
				return;
			}
			state=returnState;
			stateChanged=true;
			selectedIndex=0;
		}
    }
    
    /**
     * Libera la partida y vuelve al menú
     */
    public final void endGame()
    {
        // Drops the game, so BACK_FROM_GAME then leads to the main menu.
        puzzle.releaseResources();
        unloadSprites();
        loadSprites();
        puzzle=null;
        System.gc();
        
    	state=BACK_FROM_GAME;
    	gameMode=MODO_MENU;
    	selectedIndex=0;
		stateChanged=true;
    }

    /**
     * Vuelve al menú recargando los gráficos, sin liberar la partida
     */
    public final void resetToSplash()
    {
    	// Keeps puzzle, so BACK_FROM_GAME then leads to the pause menu.
    	unloadSprites();
        loadSprites();
        state=BACK_FROM_GAME;
        gameMode=MODO_MENU;
        selectedIndex=0;
        stateChanged=true;       
	}
    
    /**
     * 		Se encarga de grabar en el RecordStore la configuración de audio seleccionada 
     * @param		soundSetting 1 -> sonido activo, 0 -> sonido inactivo
     */
    private static void saveSoundSetting(byte soundSetting)
    {
    	// The store holds at most one one-byte record: the first existing record is deleted and a
    	// new one added. Errors are swallowed, so the stored value may stay unchanged.
    	RecordStore rs=null;
		RecordEnumeration re=null;
        byte[] recData=new byte[1];
    	
        recData[0]=soundSetting;
        	        		
        try
        {
            rs=RecordStore.openRecordStore(SOUND_FILENAME,true);
            
            if (rs.getNumRecords()>0)
            {
                re=rs.enumerateRecords(null,null,false) ;
                rs.deleteRecord(re.nextRecordId());
            }
            
            rs.addRecord(recData,0,recData.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
        
        if(re!=null)
          re.destroy();
        
        System.gc();
    }
    
    /**
     * 		Se encarga de cargar del RecordStore la configuración de audio seleccionada 
     * @return		true -> sonido activo, false -> sonido inactivo
     */
    private static boolean loadSoundSetting()
    {
    	// Returns true only when a stored record exists and its first byte is 1, so a missing
    	// store or a read error means sound off.
    	RecordStore rs=null;
		RecordEnumeration re=null;
    	boolean sonoro=false;
        	        		        	
    	try
        {
    		rs=RecordStore.openRecordStore(SOUND_FILENAME,true);
    		
            if (rs.getNumRecords()!=0)
            {
                re=rs.enumerateRecords(null,null,false) ;
                byte recData[]=null;
                recData=re.nextRecord();
                sonoro=(recData[0]==1);
            }
            
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    	
        if(re!=null)
            re.destroy();
        
        System.gc();
        
        return sonoro;
    }
    
    //**************************************** RecordStore
    /**
     * Carga en un vector los nombres de los perfiles existentes
     */
    private void loadProfileNames()
    {
    	// Each profile record starts with the name written by writeUTF. n counts the records, so
    	// exactly getNumRecords names are read, in enumeration order.
    	if (profileNames!=null)
			profileNames.removeAllElements();
    	profileNames=null;
    	System.gc();
    	profileNames=new Vector();
        String nombre;
        ByteArrayInputStream byteIn=null;
        DataInputStream datosIn=null;
        RecordStore rs=null;
        RecordEnumeration renum=null;
        
        try
        {
            rs=RecordStore.openRecordStore(PROFILES_FILENAME,true);
            int n=rs.getNumRecords();
            renum=rs.enumerateRecords(null,null,false);
            byte recData[];
            
            while (n>0 )
            {
            	int recID;
            	try
                {
            		recID=renum.nextRecordId();
                    recData=new byte[rs.getRecordSize(recID)];
                }
                catch(Exception e)
                {
                	continue;
                }
            	byteIn=new ByteArrayInputStream(recData);
                datosIn=new DataInputStream(byteIn);
                rs.getRecord(recID,recData,0);
	            nombre=datosIn.readUTF();
                profileNames.addElement(nombre);
                datosIn.close();
                byteIn.close();
                datosIn=null;byteIn=null;
	            System.gc();
                n--;
            }
        }
        catch(Exception e)
        {
        }
	    try
        {
            if (byteIn!=null)
                byteIn.close();
            if (datosIn!=null)
                datosIn.close();
            if(renum!=null)
                renum.destroy();
            if(rs!=null)
            	rs.closeRecordStore();
            System.gc();
        }
        catch(Exception e)
        {
        }
    }
    /**
     * 		Borra un perfil de la record store
     */
    private void deleteProfile(String profileName)
    {
        // Stops after the first record whose name matches. profileNames is left holding only the
        // names read up to and including that one; the caller moves to M_PROFILES, which reloads the
        // list.
        profileNames=new Vector();
        String nombre;
        ByteArrayInputStream byteIn=null;
        DataInputStream datosIn=null;
        RecordStore rs=null;
        RecordEnumeration renum=null;
        boolean deleted=false;
        
        try
        {
            rs=RecordStore.openRecordStore(PROFILES_FILENAME,true);
            int n=rs.getNumRecords();
            renum=rs.enumerateRecords(null,null,false);
            byte recData[];
            
            while (n>0 )
            {
            	int recID;
                try
                {
                    recID=renum.nextRecordId();
                    recData=new byte[rs.getRecordSize(recID)];
                }
                catch(Exception e)
                {
                	continue;
            	}
                byteIn=new ByteArrayInputStream(recData);
                datosIn=new DataInputStream(byteIn);
                rs.getRecord(recID,recData,0);
                nombre=datosIn.readUTF();
                if(nombre.compareTo(profileName)==0) // Lo encuentra y lo borra
            	{
                   	rs.deleteRecord(recID);
                    deleted=true;
            	}
                profileNames.addElement(nombre);
                datosIn.close(); byteIn.close();
                datosIn=null;byteIn=null;
                System.gc();    
                if (deleted) break;
                n--;
            }
        }
        catch(Exception e)
        {
        }
	    try
        {
            if (byteIn!=null)
                byteIn.close();
            if (datosIn!=null)
                datosIn.close();
            if(renum!=null)
                renum.destroy();
            if(rs!=null)
            	rs.closeRecordStore();
            System.gc();
        }
        catch(Exception e)
        {
        }
    }
    /**
     * Ordena el ranking de mayor a menor puntuación
     * @param rankNames
     * @param rankScores
     * @param rankLevels
     * @return true si el último elemento ha subido de posición
     */
    private static boolean sortRanking(Vector rankNames,Vector rankScores,Vector rankLevels)
	{
		// Bubble sort that puts scores in descending order over rec-1 passes. Equal scores are
		// never swapped, so a new score that ties an older one stays below it. The return value is
		// true when any swap moved the element in the last slot; saveRanking appends the new entry
		// there, so true means the new score climbed at least one place.
		int rec=rankNames.size();
		
		boolean replaceElem=false;
		
		for (int x=1;x<rec;x++)
        {
            for (int y=0;y<rec-1;y++)
               {
                    int punt1=((Integer)rankScores.
                    			elementAt(y)).intValue();
                    int punt2=((Integer)rankScores.
                    			elementAt(y+1)).intValue();
                    if (punt1<punt2) // Intercambia los dos elementos
                    {
                    	String name=(String)rankNames.elementAt(y+1);
                        int level=((Integer)rankLevels.
                    			elementAt(y+1)).intValue();
                    	if (y+1==rec-1) // Sube el último elemento
                    	{
                    		replaceElem=true;
                    	}
                        // Swaps entries y and y+1 in all three vectors: inserting at y pushes the
                        // old pair to y+1 and y+2, and removing y+2 drops the old copy of the
                        // lower score. Names, scores and levels must stay aligned by index, so all
                        // three are always moved together.
                        rankScores.insertElementAt(new Integer (punt2),y);
                        rankScores.removeElementAt(y+2);                       
                        rankNames.insertElementAt(name,y);
                        rankNames.removeElementAt(y+2);
                        rankLevels.insertElementAt(new Integer(level),y);
                        rankLevels.removeElementAt(y+2);
                    }
                }
        }
		return replaceElem;
	}
    
    /**
     * Carga en un vector las puntuaciones y dificultades de las partidas
     * del perfil seleccionado en el modo de juego indicado
     */
    private void loadProfileLevels(String profileName, int mode)
    {
    	if (levelRecords!=null)
    		levelRecords.removeAllElements();
    	levelRecords=null;
    	System.gc();
        levelRecords = new Vector();
        
        ByteArrayInputStream byteIn=null;
        DataInputStream datosIn=null;
        RecordStore rs=null;
        RecordEnumeration renum=null;
        
        try
        {
            rs=RecordStore.openRecordStore(PROFILES_FILENAME,true);
            int n=rs.getNumRecords();
            renum=rs.enumerateRecords(null,null,false);
            byte recData[];
            
            while (n>0 )
            {
            	int recID;
            	try
                {
            		recID=renum.nextRecordId();
                    recData=new byte[rs.getRecordSize(recID)];
                }
                catch(Exception e)
                {
                	continue;
                }
                byteIn=new ByteArrayInputStream(recData);
                datosIn=new DataInputStream(byteIn);
                rs.getRecord(recID,recData,0);
                
                String nombre=datosIn.readUTF();
                // Only games whose mode matches are kept, stored as pairs (points, difficulty);
                // drawGraph and the PROGRESO setup step through the vector two at a time. The
                // break after the matching profile ends the record scan.
                if(nombre.compareTo(profileName)==0) // Lo encuentra y vuelca las partidas
                    {
                        try
                        {
                        	while(true)
                            {
                        		int puntos=datosIn.readInt();
								int modoJuego=datosIn.readInt();
                                int dificultad=datosIn.readInt();
                                if(modoJuego==mode)
                                {
	                            	levelRecords.addElement(new Integer(
	                            			puntos));
	                                levelRecords.addElement(new Integer(
	                                				dificultad));
                                }
                            }
                        }
                        catch(Exception e)
                        {   // No hay más partidas en ese perfil
                        	break;
                        }
                    }
                n--;
                }
            }
        catch(Exception e){}
	    try
        {
            if (byteIn!=null)
                byteIn.close();
            if (datosIn!=null)
                datosIn.close();
            if(renum!=null)
                renum.destroy();
            if(rs!=null)
            	rs.closeRecordStore();
            
            System.gc();
        }
        catch(Exception e) {}
    }
    /**
     * Añade una partida al perfil seleccionado
     * @param profileName Nombre del perfil en el juego
     * @param puntos Puntuación de la partida
     * @param modoJuego Modo de juego
     * @param dificultad Dificultad de la partida
     * @return true si es la mejor puntuación del perfil
     */
    public final boolean saveProfileLevel(String profileName, int puntos, int modoJuego, int dificultad)
    {
    	// After this call levelRecords holds raw triples (points, mode, difficulty), not the
    	// (points, difficulty) pairs that loadProfileLevels builds for the graph.
    	if (levelRecords!=null)
			levelRecords.removeAllElements();
    	levelRecords=null;
    	System.gc();
    	levelRecords=new Vector();
        
        ByteArrayInputStream byteIn=null;
        DataInputStream datosIn=null;
        RecordStore rs=null;
        RecordEnumeration renum=null;
        boolean mejor=false;
        
        try
        {
            rs=RecordStore.openRecordStore(PROFILES_FILENAME,true);
            int n=rs.getNumRecords();
            renum=rs.enumerateRecords(null,null,false);
            byte recData[];
            
            while (n>0 )
            {
            	int recID;
                try
                {
                	recID=renum.nextRecordId();
                	recData=new byte[rs.getRecordSize(recID)];
                }
                catch(Exception e)
                {
                	continue;
                }
                byteIn=new ByteArrayInputStream(recData);
                datosIn=new DataInputStream(byteIn);
                rs.getRecord(recID,recData,0);
                
                String nombre=datosIn.readUTF();
                // The profile record is a UTF name followed by int triples (points, mode,
                // difficulty) up to the end of the record. The read ends with the EOF exception,
                // and the new game is appended inside that handler.
                if(nombre.compareTo(profileName)==0) // Lo encuentra y vuelca las partidas
                    {
                        try
                        {
                        	while(true)
                            {
                        		levelRecords.addElement(new Integer(datosIn.readInt()));
                            }
                        }
                        catch(Exception e)
                        {
                        	// No hay más partidas: se añade la actual
                        	levelRecords.addElement(new Integer(puntos));
                        	levelRecords.addElement(new Integer(modoJuego));
                        	levelRecords.addElement(new Integer(dificultad));
                        	mejor=true;
                          
                        	// The new game is the best only if every earlier game of this profile,
                        	// in any mode, scored strictly less; a tie counts as not best. The
                        	// bound size/3-1 leaves out the triple just added. Example: 2 old
                        	// games give size 9 and check 2.
                        	int y=0; //posición de la puntuación en levelRecords
                        	
                        	// Prueba las partidas anteriores para ver si hay alguna mejor
                        	for (int x=0;x<levelRecords.size()/3-1;x++)
                        	{
                        		if(((Integer)levelRecords.elementAt(y) )
                                		.intValue()>=puntos)
                        		{
                        			mejor=false;// No es el mejor record
                        			break;
                        		}
                        		y+=3;
                        	}
                        	
                        	datosIn.close();byteIn.close();
                            datosIn=null;byteIn=null;
                            System.gc();
                            
                            try // Reescribe el perfil con la nueva partida
                            {
                                ByteArrayOutputStream byteOut;
                                DataOutputStream datosOut;
                                byteOut=new ByteArrayOutputStream(1000);
                                
                                datosOut=new DataOutputStream(byteOut);
                                
                                datosOut.writeUTF(profileName);
                                for (int x=0;x<levelRecords.size();x++)
                                	datosOut.writeInt(((Integer)levelRecords
									.elementAt(x)).intValue());
                                
                                datosOut.flush();
                                byte[] pdataAr=byteOut.toByteArray();
                                rs.setRecord(recID,pdataAr,0,pdataAr.length);
                                datosOut.close();
                                byteOut.close();
                                System.gc();
                                break;
                            }
                            catch (Exception e1) {}
                        }
                  }
                  datosIn.close(); byteIn.close();
                  datosIn=null;byteIn=null;
                  System.gc();
                    
                  n--;
              }
            }
        catch(Exception e){}
	    try
        {
            if (byteIn!=null)
                byteIn.close();
            if (datosIn!=null)
                datosIn.close();
            if(renum!=null)
                renum.destroy();
            if(rs!=null)
            	rs.closeRecordStore();
            
            System.gc();
        }
        catch(Exception e){}
        return mejor;
    }
    
    /**
     * Añade la puntuación al ranking del modo de juego y lo guarda si ha cambiado
     * @param profileName
     * @param puntuacion
     * @param mode Modo de juego
     * @param nivel
     * @return true si se ha guardado el ranking
     */
    public final boolean saveRanking(String profileName, int puntuacion, int mode, int nivel)
    {
    	// Appends the new score, sorts, and rewrites the store only when the new entry climbed or
    	// there are at most 5 entries. Example: with 5 stored and a new lowest score, size is 6
    	// with no climb, so nothing is written.
    	loadRanking(mode);
    	rankNames.addElement(profileName);
    	rankScores.addElement(new Integer(puntuacion));
    	rankLevels.addElement(new Integer(nivel));
    	boolean replaceElem=sortRanking(rankNames,rankScores,rankLevels);
    	if (rankNames.size()<=5)
    		replaceElem=true;
        
        if(replaceElem)
	    {
        	int dimension=rankNames.size();
        	if (dimension>5) // Ranking de 5 máximo
        		dimension=5;
	    	try
	    	{
	    		String ranking;
	        	// Mode 0 maps to the classic store and any other mode to the arcade store, as in
	        	// loadRanking.
	        	if(mode==0)
	        		ranking=CLASSIC;
	        	else
	        		ranking=ARCADE;
	        	RecordStore rs=RecordStore.openRecordStore(ranking,true);
	        	RecordEnumeration renum=rs.enumerateRecords(null,null,false);
	        	// The store is emptied and then refilled with the top min(size,5) entries. Each
	        	// record is a UTF name, an int score and an int level, matching what loadRanking
	        	// reads.
	        	while(rs.getNumRecords()>0)
	        	{
	        		try
	        		{
	        			rs.deleteRecord(renum.nextRecordId());
	        		}
	            	catch(Exception e) {}
                }
		        	
	    		for(int x=0;x<dimension;x++)
    			{
    				ByteArrayOutputStream byteOut=new ByteArrayOutputStream(1000);
    				DataOutputStream datosOut=new DataOutputStream(byteOut);
    				datosOut.writeUTF((String)rankNames.elementAt(x));
        			datosOut.writeInt(((Integer)rankScores.elementAt(x))
        				 									.intValue());
        			datosOut.writeInt(((Integer)rankLevels.elementAt(x))
        												.intValue());
                	datosOut.flush();
                	byte[] recData=byteOut.toByteArray();
                	rs.addRecord(recData,0,recData.length);
        			datosOut.close();
        			byteOut.close();
    			}
	    		
	    		rs.closeRecordStore(); renum.destroy();
	        	System.gc();
	    		return true;
	    	}
	    	catch (Exception e)
	    	{
	    		System.gc();
	    		return false;
	    	}
	    }
	    return false;
    }
    /**
     * Graba un nuevo perfil con el nombre tecleado
     * @return true si ha habido un error
     */
    private boolean saveNewProfile()
    {
    	// The new record holds only the UTF name with no games; saveProfileLevel appends games
    	// later. Returns true on failure.
    	RecordStore rs=null;
    	boolean error=false;
        ByteArrayOutputStream byteOut=null;
        DataOutputStream datosOut=null;
        
        try
        {
            rs=RecordStore.openRecordStore(PROFILES_FILENAME,true);
            
            byteOut=new ByteArrayOutputStream(100);
            datosOut=new DataOutputStream(byteOut);
            datosOut.writeUTF(playerName);
            
            datosOut.flush();
            byte[] recData=byteOut.toByteArray();
            rs.addRecord(recData,0,recData.length);
        }
        catch(Exception e)
        {
            error=true;
        }
        try
        {
            if (byteOut!=null)
                byteOut.close();
            if (datosOut!=null)
                datosOut.close();
            if (rs!=null)
                rs.closeRecordStore();
            
            System.gc();
        }
        catch(Exception e)
        {
        }
        return error;
    }
    
    /**
    * Carga el ranking del modo de juego indicado
    * @param mode Tipo de ranking a abrir
    */
    private void loadRanking(int mode)
    {
    	// Refills the three aligned vectors from the classic store for mode 0 and from the arcade
    	// store otherwise. A missing store is created empty.
    	if (rankNames!=null)
    		rankNames.removeAllElements();
    	if (rankScores!=null)
    		rankScores.removeAllElements();
    	if (rankLevels!=null)
    		rankLevels.removeAllElements();
    	rankNames=null;
    	rankScores=null;
    	rankLevels=null;
    	System.gc();
    	rankNames=new Vector();
    	rankScores=new Vector();
    	rankLevels=new Vector();
        
    	ByteArrayInputStream byteIn=null;
        DataInputStream datosIn=null;
        RecordStore rs=null;
        RecordEnumeration renum=null;
        
        try
        {
        	String ranking;
            if (mode==0)
            {
            	ranking=CLASSIC;
            }
            else
            {
            	ranking=ARCADE;
            }
            rs=RecordStore.openRecordStore(ranking,true);
            int n=rs.getNumRecords();
            
            String nombre;
            renum=rs.enumerateRecords(null,null,false);
            byte recData[];
            
            while (n>0)
            {
            	int recID;
                try
                {	
                	recID=renum.nextRecordId();
                	recData=new byte[rs.getRecordSize(recID)];
                }
                catch(Exception e)
                {
                	continue;
                }
                
                rs.getRecord(recID,recData,0);
                byteIn=new ByteArrayInputStream(recData);
                datosIn=new DataInputStream(byteIn);
                
                nombre=datosIn.readUTF();
                int puntuacion=datosIn.readInt();
                int dificultad=datosIn.readInt();
                
    			rankNames.addElement(nombre);
                rankScores.addElement(new Integer(puntuacion));
     			rankLevels.addElement(new Integer(dificultad));
                
                // Cierre de los Streams
	    		n--;
                datosIn.close();
                byteIn.close();

                System.gc();
	    	}
        }
        catch(Exception e) {}
		try
        {
            if (byteIn!=null)
                byteIn.close();
            if (datosIn!=null)
                datosIn.close();
            if(rs!=null)
                rs.closeRecordStore();
            if(renum!=null)
            	renum.destroy();
            
            System.gc();
        }
        catch(Exception e) {}
    }
  
    //**************************************** Dibujo de la pantalla de selección de perfil
    /**
     * Permite elegir un perfil de jugador o entrar en uno nuevo
     */
    private void drawProfileList(Graphics g)
    {
    	if (enteringName)
	    {
	    	g.clipRect(cX,cY,panelWidth,panelHeight);
	        g.drawImage(Multrix.sprites[MENU_BACKGROUND],0,0,Graphics.TOP|Graphics.LEFT);
	        
	        font.setColor(BLANCO);
	        int temp=64-(PixelFont.measureWidth(Multrix.T_WPROFILE)>>1);
	        font.drawPlain(g,temp,titleY,Multrix.T_WPROFILE);
	        // Cuadro Escribir nombre
	        handleTextInput();
	        temp=listY;int pos=32;
	        g.drawRect(pos,temp-1,panelWidth-39,lineHeight+3);
	        g.setColor(GRIS4); // Fondo
			
			g.fillRect(pos+1,temp,panelWidth-39-1,
	                            lineHeight+2);
	        font.setColor(NEGRO);		// Escribiendo con letra negra...
	        
	        String name=playerName;
	        // The cursor 'I' is appended on every sixth frame while there is room for another
	        // character. The centring below measures playerName without the cursor so the text
	        // does not shift.
	        if (playerName.length()<maxNameLength && cursorBlink>=5) // Cursor parpadeante
	        {
	        	cursorBlink=0;
	        	name+='I';
	        }
	        else
	        	cursorBlink++;
	        
	        temp=64-(PixelFont.measureWidth(playerName)>>1);
	        font.drawPlain(g,temp,
	    				listY+1,name);
	    	
	    	int y2=listY+lineHeight+3; font.setColor(BLANCO);
	    	font.drawPlain(g,32,y2,Multrix.T_ERASE0);
	    	
	    	if (pendingAction==PRESS_A)
            {
                // An empty name or an existing name is ignored, and the dialog stays open.
                if (playerName.compareTo("")==0) // Nombre de usuario vacío
                    return;
                
                for (int x=0;x<profileNames.size();x++)
                {
                    String name2=(String)profileNames.elementAt(x);
                    if (name2.compareTo(playerName)==0) // Ya existe
						return;
                }
                
                // Guardado de nuevo usuario
                profileName=playerName;
                enteringName=false;
                
                // saveNewProfile returns true on error, so false means saved.
                if (!saveNewProfile()) // Guardado correcto
				{
                	state=PROFILE;
                    stateChanged=true;
                    needsBackdrop=true;
                    return;
				}
                state=M_MAIN;
                stateChanged=true;
                return;
            }
            if (pendingAction==PRESS_BACK)
            {	// Vuelve atrás...
				state = M_MAIN;
				stateChanged = true;
				needsBackdrop = false;
            	enteringName=false;
                pendingAction=0;
            }
		    return;
        }
		if (!needsRedraw) //redibuja solo si tiene que hacerlo
			g.clipRect(cX,cY,panelWidth,panelHeight);
		// Perfiles ya creados
        g.drawImage(Multrix.sprites[MENU_BACKGROUND],0,0,Graphics.TOP|Graphics.LEFT);
        
        drawCornerIcon(g);
                 
        font.setColor(BLANCO);
        int textX=64-(PixelFont.measureWidth(Multrix.T_SPROFILE)>>1);
       
        font.drawPlain(g,textX,titleY,Multrix.T_SPROFILE);
        int y=listY;
        
        // Último índice seleccionable
        int rec=profileNames.size();
        if (mode==VER_PERFILES)
        	rec--;
        
        // With JUGAR, row 0 is the "new profile" entry and profile i sits at row i+1. With
        // VER_PERFILES, rows are profiles directly. Indices past the end raise an exception and
        // show as an empty row.
        for (int x=listOffset;x<listOffset+4;x++) // Sólo muestra cuatro opciones
        {	
            String opcion;
            if(x==0 && mode!=VER_PERFILES)
                opcion=Multrix.T_NEW;
            else
                try
                {
                	if (mode!=VER_PERFILES)
                    	opcion=(String)profileNames.elementAt(x-1);
                	else
                		opcion=(String)profileNames.elementAt(x);
                }
                catch(Exception e)
                {	// Muestra una opción vacía
                	opcion="";
                }
            
            textX=64-(PixelFont.measureWidth(opcion)>>1);
            g.setColor(BLANCO);
            g.drawRect(32,y-1,panelWidth-39,lineHeight+3);
            // relieve
            if (x==selectedIndex)
            {	g.setColor(NEGRO);
                g.drawRect(32,y-1,panelWidth-39,0);// Horizontal
                g.drawRect(32,y-1,0,lineHeight+3); // Vertical
				
                g.setColor(GRIS4);
                g.fillRect(32+1,y,panelWidth-39-1,lineHeight+2);
                
                font.setColor(NEGRO);
            }
            else
            {
                g.setColor(NEGRO);
                g.drawRect(32+panelWidth-39,y-1,0,lineHeight+3); // Vertical
                g.drawRect(32,y-1+lineHeight+3,panelWidth-39,0); //Horizontal
                
                font.setColor(BLANCO);
            }
            font.drawPlain(g,textX,y,opcion);
            y+=lineHeight;
            y+=3;
        }
        if(pendingAction==PRESS_DOWN)
        {
            if (selectedIndex<rec)
            {
				selectedIndex++;
            	// The window shows 4 rows starting at listOffset and scrolls when the selection
            	// leaves it. Example: listOffset 0 and selection moving from 3 to 4 gives 4-4==0,
            	// so listOffset becomes 1.
            	if (selectedIndex>=4 && selectedIndex-4
						==listOffset)	// Se scrolea
				listOffset++; 
			}
            pendingAction=0;
            return;
        }   
        if(pendingAction==PRESS_UP)
        {
            if (selectedIndex>0)
            {
            	selectedIndex--;
            	// Scrolls up when the selection moves just above the first visible row.
            	if (selectedIndex+1==listOffset)
				listOffset--;
            }
            pendingAction=0;
            return;
        }
        if(pendingAction==PRESS_A)
        {
            if (selectedIndex==0 && mode!=VER_PERFILES)
    		{	// Nuevo perfil
            	enteringName=true;
                playerName="";
 			}
            else if (mode!=VER_PERFILES)
			{
				profileName=(String)profileNames.elementAt(selectedIndex-1);
				state=PROFILE;
    			stateChanged=true;
    			needsBackdrop=true;
			}
            else
            {	// Ver el progreso del perfil
            	profileName=(String)profileNames.elementAt(selectedIndex);
            	state=M_GAMEMODE;
            	mode=PROGRESO;
            	stateChanged=true;
            }
            pendingAction=0;
    	    return;
        }
        if(pendingAction==PRESS_BACK) // Vuelve atrás...
        {
        	if (mode==VER_PERFILES)
        		state=M_STATS;
        	else
				state=M_MAIN;
			stateChanged=true;
			needsBackdrop=false;
        	selectedIndex=0;
            pendingAction=0;
        }
    }
    
    //**************************************** Velocidad
    public int boxWidth, boxHeight,
				boxX, boxY, inputY,
				titleLineY, optionX,
				optionWidth, cursorBlink;
    private int lastHighlight;			// Última opción resaltada
    /**
     * delay is derived from fps only here; changing fps later does not update delay.
     */
    public int fps=20;					// Refrescos por segundo
    public int delay=1000/fps; 			// Duración mínima de cada vuelta en milisegundos
    /**
     * Popup origin. With panelWidth 100 and panelHeight 111 the panel spans x 13 to 113 and y 2 to
     * 113.
     */
    private static final int cX=13, cY=2;		// Coordenadas del popup central
    
    //**************************************** Bucle principal
    
    /**
     * 		Bucle del programa que regula el refresco de pantalla
     */
  public final void run()
  {
  	do
  	{
		if(gameMode==MODO_MENU)
	    {
	        while (state!=LEAVE_MENU)
	        {
	            // Frame pacing: each pass sleeps for the rest of delay. Example: at 20 fps delay
	            // is 50 ms, so a 12 ms frame sleeps 38 ms.
	            long i=System.currentTimeMillis();
	            repaint(); serviceRepaints();
	            // After the midlet is paused the screen may have been overwritten, so a full
	            // redraw is forced.
	            if (midlet.pausa) 
	            {
	            	needsRedraw=true;
	            	midlet.pausa=false; 
	            }
	            // SPLASH_END, set by the last splash phase, frees both splash images before entering
	            // the main menu.
	            if (state==SPLASH_END)
	            {
	            	unloadSprite(PRESENTACION);
	            	unloadSprite(PORTADA);
	            	state=M_MAIN;
	                stateChanged=true;
	            }
	            else if(state==BACK_FROM_GAME)
	            {
	            	if (puzzle==null)
	            		state=M_MAIN;
	            	else
	            		state=M_SUBMENU;
	                stateChanged=true;
	            }
	           	long p=System.currentTimeMillis();
		        if ((p-i)<delay) 
		        {
		            try
		            {
		            	Thread.sleep(delay-(p-i));
		            }
		            catch(Exception e) {}
		        }
			}

			// Salida confirmada: se sale sin crear partida
			if (exitRequested)
				break;

			// Start del juego...
	        if (puzzle==null) // no hay juego!
	        {
				// Libera primero
	        	unloadSprites();
	    		System.gc();
	        	puzzle=new PuzzleGame(midlet,this,profileName,selectedGameType,selectedDifficulty,pixels);
	            gameMode=MODO_PUZZLE;
	            while(!puzzle.boardReady); //hasta que el tablero se pone a ready, se espera
	        }
	        else // vuelve tras salir de la opción de pausa
	        {
	        	// A puzzle that already exists is resumed from the pause menu instead of being
	        	// rebuilt.
	        	puzzle.needsRepaint=true;
	        	puzzle.restart();
	            gameMode=MODO_PUZZLE;
	        }
	    }
	    else  
	        puzzle.runLoop(); 
	    
	}while (!exitRequested);
  	midlet.salir();
  }
     	
/*************************************************************************************      
********************************* PULSACION DE TECLAS ********************************
**************************************************************************************/
	  /**
	   * Traduce la tecla pulsada a la acción pendiente del menú
	   */
	   public final void keyPressed(int keyCode) // Captura de la tecla pulsada
	   {
		   // getGameAction throws IllegalArgumentException for a code that is not a valid key, so
		   // such keys are simply ignored.
		   try
		   {
			   if(gameMode==MODO_PUZZLE)
			   {
				   puzzle.keyPressed(keyCode);
				   return;
			   }
			   // backKey is checked before any game-action mapping, so it acts as back in every
			   // menu state, including name entry.
			   if (keyCode == backKey) {pendingAction=PRESS_BACK;return;} 
			   if(!enteringName) 
			   {
				   int gameKey=getGameAction(keyCode);
				   // Key codes 50, 56, 53, 52 and 54 are KEY_NUM2, KEY_NUM8, KEY_NUM5, KEY_NUM4
				   // and KEY_NUM6 in MIDP, so the keypad cross works as arrows and select.
				   if (gameKey==UP || keyCode==50) {pendingAction=PRESS_UP;return;}
				   if (gameKey==DOWN || keyCode==56) {pendingAction=PRESS_DOWN;return;}
				   if (gameKey==FIRE || keyCode==53) {pendingAction=PRESS_A;return;}
				   if (gameKey==LEFT || keyCode==52) {pendingAction=PRESS_LEFT;return;}
				   if (gameKey==RIGHT || keyCode==54) pendingAction=PRESS_RIGHT;
			   }
			   else 
			   {
				   // En modo de insertar nombre, este es el tratamiento de las teclas:
				   if (keyCode==KEY_NUM0) pendingAction=PRESS_ERASE;
				   else if (keyCode==KEY_NUM2) pendingAction=PRESS_K1;
				   else if (keyCode==KEY_NUM3) pendingAction=PRESS_K2;
				   else if (keyCode==KEY_NUM4) pendingAction=PRESS_K3;
				   else if (keyCode==KEY_NUM5) pendingAction=PRESS_K4;
				   else if (keyCode==KEY_NUM6) pendingAction=PRESS_K5;
				   else if (keyCode==KEY_NUM7) pendingAction=PRESS_K6;
				   else if (keyCode==KEY_NUM8) pendingAction=PRESS_K7;
				   else if (keyCode==KEY_NUM9) pendingAction=PRESS_K8;
				   else
				   {
					   switch(getGameAction(keyCode))
					   {
						   case Canvas.UP:
							   pendingAction=PRESS_UP;
							   break;
						   case Canvas.LEFT:
							   pendingAction=PRESS_LEFT;
							   break;
						   case Canvas.RIGHT:
							   pendingAction=PRESS_RIGHT;
							   break;
						   case Canvas.DOWN:
							   pendingAction=PRESS_DOWN;
							   break;
						   case Canvas.FIRE:
							   pendingAction=PRESS_A;
							   break;
					   }
				   }
			   }
		   }
		   catch (Exception e) 
		   {
		   }
	   }
	   
	   /**
	    * Edita el nombre del perfil con el teclado numérico del móvil
	    * @see keyPressed
	    */
	   private void handleTextInput()
	   {
		   // KEY_LETTERS rows 0 to 7 match keys 2 to 9. Row length is 3 or 4, which sets the
		   // modulo when cycling.
		   int newKeyGroup=-1; // Grupo de letras de la tecla pulsada
			
		   if (pendingAction==PRESS_K1) newKeyGroup=0;
		   else if (pendingAction==PRESS_K2) newKeyGroup=1;
		   else if (pendingAction==PRESS_K3)  newKeyGroup=2;
		   else if (pendingAction==PRESS_K4)  newKeyGroup=3;
		   else if (pendingAction==PRESS_K5)  newKeyGroup=4;
		   else if (pendingAction==PRESS_K6)  newKeyGroup=5;
		   else if (pendingAction==PRESS_K7)  newKeyGroup=6;
		   else if (pendingAction==PRESS_K8) newKeyGroup=7;
		   else if (pendingAction==PRESS_ERASE || pendingAction==PRESS_LEFT)
		   {	// Borra el último carácter
			   if (playerName.length()!=0)
					playerName=playerName.substring(0,playerName.length()-1);
			   lastKeyGroup=-1; // La siguiente tecla empieza una letra nueva
		   }
		   else 
			   return;
		   pendingAction=0;
		
	       if(newKeyGroup!=-1)
	       {
	    	long difference;
			long currentTime;
			
	        currentTime=System.currentTimeMillis();
	        difference=currentTime-lastKeyTime;
	                
	        // Multi-tap: the same key within 1000 ms cycles through its letters and replaces the
	        // last character. Otherwise a new letter is appended. Example: 2,2,2 quickly gives C,
	        // and a fourth press wraps back to A.
	        if (lastKeyGroup==newKeyGroup)
	        {
	           if (difference<1000)
	           {
	              int l = KEY_LETTERS[newKeyGroup].length;
	              letterIndex=(byte)((letterIndex+1)%l);
	           	  //elimina el caracter anterior y mete el nuevo:
	           	  playerName=playerName.substring(0,playerName.length()-1)+
	           	  			KEY_LETTERS[newKeyGroup][letterIndex];
	           }
	           else
	           {
	              // At maxNameLength the new letter replaces the last character instead of growing
	              // the name past 8.
	              if (playerName.length()==maxNameLength) // Sustituye el último carácter
	              {
	                 playerName=playerName.substring(0,playerName.length()-1);
	              }
	              letterIndex=0;
				  lastKeyGroup=(byte)newKeyGroup;
	              playerName+=KEY_LETTERS[newKeyGroup][letterIndex];
	           }
	        }
	        else
	        {
	           if (playerName.length()==maxNameLength) // Sustituye el último carácter
	           {
	              playerName=playerName.substring(0,playerName.length()-1);
	           }
	           letterIndex=0;
	           lastKeyGroup=(byte)newKeyGroup;
	           playerName+=KEY_LETTERS[newKeyGroup][letterIndex];
	        }
	        lastKeyTime=currentTime;
	      }
	   }
}
