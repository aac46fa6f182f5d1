/**
 * Base state for map units: the constructor scales health by kind and GameScreen.healthPercent,
 * chooses a sprite frame set and, for kinds 0, 4, 6 and 7, fills pathGrid with breadth-first
 * walking distances from the unit's own cell. findNextStep reads that grid, so it needs the
 * constructor to have built it. Cells are numbered row-major over a grid padded by one cell on
 * each side.
 */
public abstract class MapObject implements EventConfig
{
    int health = 0;
    int maxHealth = 0;
    int posX = 0;
    int posY = 0;
    int targetCell = -1;
    int prevCell = -1;
    int gridIndex = -1;
    int reward = 0;
    int speed = 0;
    SequenceWalker sprite = null;

    int spawnOrder;
    int hitCount;
    int waitTicks;
    int animPhase;
    int[] pathCost;
    int[] pathNext;
    int[] pathFrom;
    int[] pathSeen;
    int[] pathQueue;
    int[] pathMark;
    int[] pathExtra;
    int stepCount;
	int spriteOffsetX;
	int spriteOffsetY;
	int spriteW;
	int spriteH;
	int rectX;
	int rectY;
	int rectW;
	int rectH;

    boolean moving;
    int hp;
    int maxHp;
    int attackPower;
    int kind;
    boolean alive;
    int currentCell;
    int nextCell;
    int bestCost;
    boolean blocked;
    int level;
    int[] costs;
    int[] baseValues;
    int capacity;
    boolean dirty;
    int drawOffsetY;
    boolean retargeted;
    int targetIndex = -1;
    int ticks;
    int variant;
    /** Walking distance of each cell from the start cell; -1 marks cells that cannot be entered. */
    private int[][] pathGrid;

	public MapObject() {
	}
	
    public MapObject(int type, int baseHealth, int x, int y, int reward, int gridIndex)
    {
        // Kinds 19, 20, 22 add the boss bonus, 14 to 16 the flyer bonus, the rest of 10 to 18 the
        // general bonus; outside special mode the sum is scaled, so 200 at healthPercent 150 gives
        // 300.
        if (type == 19 ||type ==20 ||type ==22 )
        {
            health = maxHealth = GameWorld.bossHealthBonus + baseHealth;
        }
        else if (type == 14 || type == 15||type ==16 )
        {
            health = maxHealth = GameWorld.flyerHealthBonus + baseHealth;
        }
        else if (type >= 10 && type <= 18)
        {
            health = maxHealth = GameWorld.healthBonus + baseHealth;
        }
        else
        {
            health =maxHealth = baseHealth;
        }
        if(!GameWorld.isSpecialMode)
        {
            health=maxHealth=health * GameScreen.healthPercent/100;
        }
        posX = x;
        posY = y;
        this.reward = reward;
        kind =type;
        this.gridIndex = gridIndex;
        int index = GameScreen.toGameKey(kind);

        // Kinds 10 to 16 start on a random frame set, kind 30 on GameWorld.lastDropSlot, all
        // others on set 0.
        if (((type == 10||type==11||type==12||type==13||type==16||type==15||type==14)))
        {
            int newFrameIndex = GameScreen.randomRange(0, GameScreen.frameSetCounts[index]);
            sprite = new SequenceWalker(index, newFrameIndex);            
        }
        else if (type == 30)
        {
            sprite = new SequenceWalker(index, GameWorld.lastDropSlot);
        }
        else
        {
            sprite = new SequenceWalker(index, 0);
        }
       
       if(type==33)
        {
            sprite.setFrame(0, false);
        }
       else if(type==30||type==31||type==32){
            sprite.setFrame(0, true);
       }
       else
        sprite.setFrame(1, true);
       
       sprite.setOffset(x >> 10, y >> 10);
      
       if (type == 0||type ==4||type == 6||type ==7)
       {
    	   // Two extra rows and columns give every map cell four in-grid neighbours and let the -1
    	   // border stop the search at the map edge.
    	   int rows=GameWorld.mapRows+2;
    	   int cols=GameWorld.mapCols+2;
    	   pathGrid=new int[rows][cols];
    	   for (int i=0 ; i<rows; i++)
    		   for (int j=0 ;j<cols;j++)
    		   {
    			   if(i==0||i==rows-1||j==0||j==cols-1)
    				   pathGrid[i][j]=-1;//tuong
    			   else
    			   {
    				   if((GameWorld.tileTerrain[(i-1)*GameWorld.mapCols+j-1]==3)||(GameWorld.tileTerrain[(i-1)*GameWorld.mapCols+j-1]==4))// terrain 3 and 4 cannot be entered
    					   pathGrid[i][j]=-1;
    				   else
    					   pathGrid[i][j]=999;// open cell, distance not known yet
    			
    			   }
    		   }
    	   // tinh khoang cach
    	   int rowStart=(gridIndex/GameWorld.mapCols+1)*cols;
  		    // With mapCols 8 (cols 10), gridIndex 19 is map row 2, column 3, giving padded cell
  		    // 3*10 + 4 = 34.
  		    int column=(gridIndex%GameWorld.mapCols+1);
  		    int cell=rowStart+column;
  		    pathGrid[cell/cols][cell%cols]=0;//gan 0 cho duong di ban dau
 		    int nextCount=0;
		    int[] frontier = new int[64];
            int[] nextFrontier = new int[64];
            nextFrontier[nextCount++] = cell;
            int distance = 0;
            // One distance level per pass: a neighbour is set and queued only while its value
            // exceeds the new distance, so -1 cells are never entered and each cell is queued at
            // most once, at its shortest distance; unreachable open cells keep 999.
            do
            {
                int levelSize = nextCount;                                 
                nextCount = 0;
                distance++;
                
                 for (int j=0;j<levelSize;j++)
                 {
                 	frontier[j]=nextFrontier[j];
                 }
                 for (int j=0;j<levelSize;j++)
                 {
                	int row=frontier[j]/pathGrid[0].length, col=frontier[j]%pathGrid[0].length;
                	cell=frontier[j];
                	// nut tren no qua xa thì sang xa hon
                 	if ((row-1)>=0 && pathGrid[row-1][col]>distance){
                 		pathGrid[row-1][col]=distance;
                 		nextFrontier[nextCount++]=cell-pathGrid[row-1].length;
                 	}
                 	// nut duoi qua xa thi qua xa hon
                 	if ((row+1)<pathGrid.length && pathGrid[row+1][col]>distance){
                 		pathGrid[row+1][col]=distance;
                 		nextFrontier[nextCount++]=cell+pathGrid[row+1].length;
                 	}
                 	// nut left qua xa thi qua xa hon
                 	if ((col-1)>=0 && pathGrid[row][col-1]>distance){
                 		pathGrid[row][col-1]=distance;
                 		nextFrontier[nextCount++]=cell-1;
                 	}
                 	// nut right qua xa thi qua xa hon
                 	if ((col+1)<pathGrid[row].length && pathGrid[row][col+1]>distance){
                 		pathGrid[row][col+1]=distance;
                 		nextFrontier[nextCount++]=cell+1;
                 	}
                 }
               
            } while (nextCount != 0);
       }

    }

  
    public final boolean isAtTarget()
    {
        // Requires an exact fixed-point match, so a fraction off the cell's coordinates counts as
        // not there.
        if (posX == (UnitManager.columnToX(gridIndex) << 10) && posY == (UnitManager.rowToY(gridIndex) << 10))
        {
            return true;
        }
        return false;
    }

    public final int currentGridIndex()
    {
        // Pixel x 25, y 47 with width 10 gives (4 + 1) * 10 + (2 + 1) = 53.
        return  ((posY >> 10)/10 + 1)*GameScreen.distanceField[0].length  + ((posX >> 10)/10 + 1);
    }

    public final void findNextStep()
    {
        // The index uses distanceField's width, so pathGrid must share it. A strict less-than
        // against a minimum starting at 999 keeps the first direction on ties and never picks an
        // unreached cell.
        currentCell = currentGridIndex();
        nextCell = -1;
        int min=999,cell;
        if(currentCell >= pathGrid[0].length)
        {
       	 cell=currentCell- pathGrid[0].length;
       	 if((pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length]>=0)&&(pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length]<min))
       	 {
       		 min=pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length];
       		 nextCell=cell;
       	 }  
        }
         
        if(currentCell/pathGrid[0].length != pathGrid.length-1)
       	 {
            cell=currentCell + pathGrid[0].length;
           	 if( (pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length]>=0)&&(pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length]<min))
           	 {
           		 min=pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length];
           		 nextCell=cell;
           	 }
       	 }
      
        if(currentCell % pathGrid[0].length != 0)
       	 {
        	cell=currentCell - 1;
           	 if( (pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length]>=0)&&(pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length]<min))
           	 {
           		 min=pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length];
           		 nextCell=cell;
           	 }
       	 }
       
        if(currentCell % pathGrid[0].length != pathGrid[0].length-1)
       	 {
        	cell=currentCell + 1;
           	 if( (pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length]>=0)&&(pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length]<min))
           	 {
           		 min=pathGrid[cell/pathGrid[0].length][cell%pathGrid[0].length];
           		 nextCell=cell;
           	 }
       	 }       

        bestCost = min;
    }

	public void release() {
		pathCost = null;
		pathNext = null;
		pathFrom = null;
		pathSeen = null;
		pathQueue = null;
		pathMark = null;
		pathExtra = null;
		
		// Frees each frame set of the sprite's group, not only the one this unit drew from.
		for (int i = 0; i < GameScreen.frameSetCounts[sprite.group]; i++) {
			GameScreen.releaseFrameSet(sprite.group, i);
		}
	}
}
