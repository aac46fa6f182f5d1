public abstract class MapObject implements EventConfig
{
    int x_pos_unused = 0;
    int y_pos_unused = 0;
    int posX = 0;
    int posY = 0;
    int targetCell = -1;
    int prevCell = -1;
    int gridIndex = -1;
    int extra = 0;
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
	
    public MapObject(int type, int level, int cellIdx, int startY, int baseSpeed, int idx)
    {
        if (type == 19 ||type ==20 ||type ==22 )
        {
            x_pos_unused = y_pos_unused = GameWorld.bonusGold + level;
        }
        else if (type == 14 || type == 15||type ==16 )
        {
            x_pos_unused = y_pos_unused = GameWorld.bonusWood + level;
        }
        else if (type >= 10 && type <= 18)
        {
            x_pos_unused = y_pos_unused = GameWorld.bonusFood + level;
        }
        else
        {
            x_pos_unused =y_pos_unused = level;
        }
        if(!GameWorld.isSpecialMode)
        {
            x_pos_unused=y_pos_unused=x_pos_unused * GameScreen.currentScreen/100;
        }
        posX = cellIdx;
        posY = startY;
        extra = baseSpeed;
        kind =type;
        gridIndex = idx;
        int index = GameScreen.toGameKey(kind);

        if (((type == 10||type==11||type==12||type==13||type==16||type==15||type==14)))
        {
            int newFrameIndex = GameScreen.randomRange(0, GameScreen.frameSetCounts[index]);
            sprite = new SequenceWalker(index, newFrameIndex);            
        }
        else if (type == 30)
        {
            sprite = new SequenceWalker(index, GameWorld.cursorOffsetY);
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
       
       sprite.setOffset(cellIdx >> 10, startY >> 10);
      
       if (type == 0||type ==4||type == 6||type ==7)
       {
    	   int row=GameWorld.mapRows+2;
    	   int cols=GameWorld.mapCols+2;
    	   pathGrid=new int[row][cols];
    	   for (int i=0 ; i<row; i++)
    		   for (int j=0 ;j<cols;j++)
    		   {
    			   if(i==0||i==row-1||j==0||j==cols-1)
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
    	   int cellX=(gridIndex/GameWorld.mapCols+1)*cols;
  		    int cellY=(gridIndex%GameWorld.mapCols+1);
  		    int cell=cellX+cellY;
  		    pathGrid[cell/cols][cell%cols]=0;//gan 0 cho duong di ban dau
 		    int i_dai=0;
		    int[] List1 = new int[64];
            int[] List2 = new int[64];
            List2[i_dai++] = cell;
            int xa = 0;
            do
            {
                int levelSize = i_dai;                                 
                i_dai = 0;
                xa++;
                
                 for (int j=0;j<levelSize;j++)
                 {
                 	List1[j]=List2[j];
                 }
                 for (int j=0;j<levelSize;j++)
                 {
                	int ii=List1[j]/pathGrid[0].length, jj=List1[j]%pathGrid[0].length;
                	cell=List1[j];
                	// nut tren no qua xa thì sang xa hon
                 	if ((ii-1)>=0 && pathGrid[ii-1][jj]>xa){
                 		pathGrid[ii-1][jj]=xa;
                 		List2[i_dai++]=cell-pathGrid[ii-1].length;
                 	}
                 	// nut duoi qua xa thi qua xa hon
                 	if ((ii+1)<pathGrid.length && pathGrid[ii+1][jj]>xa){
                 		pathGrid[ii+1][jj]=xa;
                 		List2[i_dai++]=cell+pathGrid[ii+1].length;
                 	}
                 	// nut left qua xa thi qua xa hon
                 	if ((jj-1)>=0 && pathGrid[ii][jj-1]>xa){
                 		pathGrid[ii][jj-1]=xa;
                 		List2[i_dai++]=cell-1;
                 	}
                 	// nut right qua xa thi qua xa hon
                 	if ((jj+1)<pathGrid[ii].length && pathGrid[ii][jj+1]>xa){
                 		pathGrid[ii][jj+1]=xa;
                 		List2[i_dai++]=cell+1;
                 	}
                 }
               
            } while (i_dai != 0);
       }

    }

  
    public final boolean isAtTarget()
    {
        if (posX == (UnitManager.columnToX(gridIndex) << 10) && posY == (UnitManager.rowToY(gridIndex) << 10))
        {
            return true;
        }
        return false;
    }

    public final int currentGridIndex()
    {
        return  ((posY >> 10)/10 + 1)*GameScreen.colorTable[0].length  + ((posX >> 10)/10 + 1);
    }

    public final void findNextStep()
    {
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
		
		for (int i = 0; i < GameScreen.frameSetCounts[sprite.group]; i++) {
			GameScreen.releaseFrameSet(sprite.group, i);
		}
	}
}
