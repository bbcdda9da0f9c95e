import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable { // 游戏主画面，继承GameCanvas实现渲染与输入
	
	public static Display display;
	public static GameScreen instance;
	public short unitIndex;
	public short groupIndex;
	public boolean active=true;
	public static long lastKeyTime;
	public static int textOffset; // 属性面板的滚动偏移
	public static String[] messages=new String[360]; // 字符串表
	public static String[] itemNames=new String[50]; // 商品名称表
	public static int coinCount,keyCount; // 击杀计数 / 人斩数
	public static Image[] tileImages;
	public static short offsetX,offsetY; // 相机偏移（像素）
	public static short mapCols;
	public static int scrollX;
	public boolean dirty;
	public short entries2[]=new short[300];
	public static short listY; // 菜单列表起始Y坐标
	public byte[][] groupTable;
	public byte[][] cachedBytes=new byte[100][];
	public Vector pendingMessages=new Vector();
	public static short[] imageIndexes;
	public static short[] codes;
	public static short[] groupKinds;
	public static Image[] cachedImages=new Image[2];
	
	public static int attrFlags;
	public static short animFrame; // 通用动画帧计数器
	public static short lastDamage;
	public short[] damageResults=new short[2];
	public static int menuIndex; // 菜单光标位置
	//商店相关
	public static int menuTop; // 列表滚动偏移
	public static short damage;
	public static short selectedAction; // 当前战斗行动
	public static int listCount;
	public static String emptyShopText; // 空列表提示文本
	public static String menuTitle; // 菜单标题文本
	public static int playerSlot; // 当前查看的角色槽位
	public static int index; // 买/卖选项
	public static boolean autoSkill; // 会心一击标记
	
	public int[] attack=new int[2];
	public int[] baseDefense=new int[2];
	public int[] hitPoints=new int[2];
	public int[] agility=new int[2];
	public static boolean isBattle;
	public static boolean blocked;
	public static int battleStep2;
	public static int shake;
	public static int loseCount, currentUnit=0; // 商品价格 / 当前行动的敌人索引
	public int[] activeFlags=new int[3]; // 各敌人剩余体力
	public static short actionTarget; // 当前行动目标
	/**
	 * Enemy i is drawn in screen slot clockwiseOrder[i]. counterOrder is its inverse
	 * (counterOrder[clockwiseOrder[i]]==i) and turns a chosen slot back into an enemy index.
	 * Changing one requires changing the other.
	 */
	public int[] clockwiseOrder={1,2,0};
	public int[] counterOrder={2,0,1};
	public static int effectTime;
	public static short listVisibleRows; // 菜单可见行数
	public static short helpLines;
	public static Image menuIcon;
	public static Image cursorIcon;
	public static short[] itemIds; // 道具ID表
	public static int[] indexOffsets;
	public static short partySize=1; // 队伍人数
	public int[] assigned=new int[2]; // 各角色是否倒下（-1=倒下）
	public int actedFlags[]=new int[2]; // 各角色本回合是否已行动
	public static int activeMember; // 当前行动的队伍成员
	public static int focusMember;
	public static int lastMember;
	public int[] maxHp=new int[2];
	public int[] hp=new int[2];
	public int[] ammo=new int[2];
	public int[] energy=new int[2];
	public int[] level2=new int[2];
	public static int bestScore; // 金钱
	public static int savedGold; // 被夺走的金钱
	public boolean goldReturned; // 金钱是否已夺回
	public short[][] equip=new short[2][4]; // 各角色装备槽
	public int[] attackBonus=new int[2];
	public int[] bonusDefense=new int[2];
	public byte[] paletteData=new byte[16];
	public static short ACTION_DEFEND=0;
	public static short ACTION_ATTACK=1;
	public static short actionItem=2;
	public static short ACTION_SKILL=3;
	public static short ACTION_ITEM=4;
	public static short actionGuard=5;
	public static short actionMagic=6;
	public static short actionTech=7;
	public static short actionSpecial=8;
	public static short actionLast=9;
	//角色 属性
	public static int hitRectY; // 角色X坐标（像素）
	public static int playerY; // 角色Y坐标（像素）
	public static short direction; // 角色朝向
	public static short stepSize=8; // 每帧移动步长（像素）
	public static short  animFrame2; // 角色行走动画帧（两帧切换）
	public static short  cellHeight;
	public static short  hitHeight;
	public static short  frameDelay = 150;
	 
	//事件驱动 宏代码
	public final boolean playEvent(Graphics g,byte[] event)//根据事件类型执行不同的游戏逻辑（移动、动画、战斗计算等）
    {               
        // Event records are byte arrays: [1] names a prerequisite record, [4] the event type, [5]
        // state bits, [7] the battle state, and [11] onward hold type-specific parameters. A null
        // record, or one with bit 0x01 or 0x08 set, counts as finished, so callers can chain
        // without checks. Every branch that completes sets 0x01 and clears 0x10. Most branches
        // return false while still running.
        if (event==null||(event[5]&0x01)!=0||(event[5]&0x8)!=0 ) return true; 
                 
        // The prerequisite is played first on every call. Once its 0x01 bit is set, it returns at
        // the first check. Type 8 is excluded because it reads event[1] as the record that drives
        // the shop.
        if((event[1]!=-1)&&(event[4]!=8))//先处理前置事件
            playEvent(g,findItemById(event[1]));
                 
        // handleCommand runs only while bit 0x10 is clear; each completing branch clears that bit
        // again.
        if ((event[5]&0x10)==0)
            handleCommand(event);       
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);         
        boolean done = false;

        if(event[4]==7 || event[4]==12|| event[4]==21){
        	event[5]|=0x1;   
        	event[5]&=~0x10;   
            done=true;
        }      
        if (event[4] == 23 ) {
            animFrame++;
            if (animFrame > 0) {
                dirty = true;
                event[5] |= 0x1;
                event[5] &= ~0x10;
                done = true;
            }
        }
         
        //! 过场动画
        if(event[4]==16)
        {
        	if (event[11]==0) {
				animFrame++;
               
				// Each frame the top and bottom bars grow by height/14. Height 208 gives 14 px
				// steps, and at frame 8 each bar is 112 px, so they overlap. Frame 9 fills the
				// screen and frame 10 finishes.
				int s1=(((Canvas)this).getHeight())/14;
				g.setColor(0);	
				if(animFrame<9)
				{  
					g.fillRect(0,0,((Canvas)this).getWidth(),s1*animFrame);
					g.fillRect(0,((Canvas)this).getHeight()-s1*animFrame,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				}
				if(animFrame==9){
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				} 
				if(animFrame==10){
					event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			} 
        	if(event[11]==1){
        		animFrame++;
        		dirty = true;
				// This is a letterbox around a 120×120 window at x=36. On frames 1..25 the window
				// rises 3 px a frame to 75 px above the bottom. On frames 26..49 it slides left 1
				// px a frame. On frames 50..79 it slides right while scrollX drops by 2 a frame.
				// On frames 80..85 the screen is black while scrollX gains 10 a frame. 30×2 and
				// 6×10 are both 60, so scrollX ends where it started. Frame 86 finishes.
				int s2=120;
				int s1=120;
				int s3=36; 
				g.setColor(0); 
				if(animFrame>0&&animFrame<26){
					offsetX=120;
					offsetY=408;
					g.fillRect(0,((Canvas)this).getHeight()-animFrame*3,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()-animFrame*3-s1);
					g.fillRect(0,0,s3,((Canvas)this).getHeight());
					g.fillRect(s3+s2,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				}
				if(animFrame>=26&& animFrame<50){
					g.fillRect(0,((Canvas)this).getHeight()-75,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()-75-s1);
					g.fillRect(0,0,s3-(animFrame-26),((Canvas)this).getHeight());
					g.fillRect(s3+s2-(animFrame-26),0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				}
				if(animFrame>=50&& animFrame<80){
					//X坐标进行偏移
					scrollX-=2; 
					g.fillRect(0,((Canvas)this).getHeight()-75,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()-75-s1);
					g.fillRect(0,0,s3-24+(animFrame-50),((Canvas)this).getHeight());
					g.fillRect(s3+s2-24+(animFrame-50),0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				} 
				if(animFrame>=80&& animFrame<86){
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					offsetX=120;
					offsetY=408;
					scrollX+=10;
					// Direction 3 is the facing set by upward moves.
					direction=3;//用于判断人物朝向
					hitRectY=192;
					playerY=552;
				}
				if(animFrame==86){
					event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			}
        	if(event[11]==2){
        		animFrame++;
        		dirty = true;
        		int sx=hitRectY-offsetX;
        		int sy=playerY-offsetY; 
        		if(animFrame<2){
        			// Frame 1 draws sprite 25, frame 3 sprites 26 and 27, and frame 4 a white
        			// line; frame 2 draws nothing. Positions are the player's minus the camera
        			// offset.
        			g.drawImage(SpriteStore.getSprite(25),sx+cellHeight/3,sy-hitHeight/4,20);
        		}
        		if(animFrame==3){
        			g.drawImage(SpriteStore.getSprite(26),sx+cellHeight/3,sy-hitHeight/4,20);
        		}
        		if(animFrame==3){
        			g.drawImage(SpriteStore.getSprite(27),sx+cellHeight/4,sy,20);
        		}
        		if(animFrame==4){
        			g.setColor(0x00ffffff);
        			g.drawLine(sx+cellHeight/2,sy,sx+cellHeight/2,sy+hitHeight);	
        		}
        		if(animFrame==4){
        			event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			}
			if(event[11]==3){	
				// frameDelay is raised to 350 for the credits and is not restored in this method.
				frameDelay=350;
				animFrame++;
				dirty = false;
				g.setColor(0);				
				g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				g.setColor(0x00FFFFC0);			
				g.setFont(FontStore.wz);
				//滚动显示字幕
    			for(int lx=180;lx<=192;lx++)	
    			{
    				// Messages 180..192 scroll up about 8.5 px per two frames. The first line
    				// starts at y=170 and is at -110 when the event ends after frame 65.
    				g.drawString(messages[lx],6,-(animFrame/2)*17/2+(lx-170)*17,20);		
    			}
				if(animFrame>65)
				{
					event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			}
			if(event[11]==4) {
				animFrame++;
				int off=0;
				if(animFrame>=0&&animFrame<80){
					g.setColor(0xa21c1d);
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());					
					g.drawRegion(menuIcon,0,0,cellHeight,hitHeight,6,23+off,64,20);
					g.setClip(83+off,48,cellHeight,hitHeight-3);
					g.drawImage(cursorIcon,83+off,-240,20);
				}
				if(animFrame==8){
					// Record 8 is given event[2] as its prerequisite before being queued. It must
					// exist, because its state bits are read on every frame below.
					byte[] r=findItemById((byte)8);
					r[1]=4;
					r[1]=event[2];
					queueIfVisible(r);
				}
				////如果未结束
				if((findItemById((byte)8)[5]&0x01)==0){
					// The animation loops every 80 frames until record 8 is finished, then is
					// forced to 80 to end. Frame 8 of each loop queues record 8 again.
					animFrame%=80;
				}else {
				  animFrame=80;
				}
				g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				if(animFrame==80) {
					event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			}
			
		}
		//低4位为下标，高4位减3为增量，高4位为3时清零
		if(event[4]==22){
			// For example, 0x52 adds 2 to entry 2, 0x2x subtracts 1 and 0x3x clears. Deltas span
			// -3..12 and wrap within a byte.
			paletteData[event[11]&0xf]+=((event[11]>>4)&0xf)-3;
			if(((event[11]>>4)&0xf)==3) paletteData[event[11]&0xf]=0;
			event[5]|=0x1; 
			event[5]&=~0x10; 
			done = true;
		}
        
        //!主角移动  
        if (event[4] == 13 ) {
            // Bit 7 of event[11] picks the axis (set means horizontal), and the low seven bits
            // give the target tile.
            if ((event[11]&0x80)==0) {
                //竖移
                if ((playerY/24)==(event[11]&0x7f))
                    done = true;
                else if ((playerY/24)>(event[11]&0x7f))
                { //!上移 UP
                	direction=3;//用于判断人物朝向
                    playerY-=stepSize;
                }
                else
                { //!下移
                	direction=0;
                    playerY+=stepSize;
                }
             } else {
                //横移
                if (((hitRectY)/24)==(event[11]&0x7f))
                    done = true;
                else if ((hitRectY/24)>(event[11]&0x7f))
                { //!左移 LEFT
                	direction=1;
                    hitRectY-=stepSize;
                }
                else
                {//!右移 RIGHT
                	direction=2;
                    hitRectY+=stepSize;
                }
            }
            //!切换播放动画帧
            animFrame2=(short) (1- animFrame2);
            //!移动画面
            updateView(hitRectY, playerY, cellHeight, hitHeight);
            dirty = true;
            // The event finishes only on a frame where the tile was already reached. That frame
            // does not move, but it still toggles the walk frame.
            if (done) {
                event[5]|=0x1;     
                event[5]&=~0x10; 
                done=true;
            }
        }

       //显示文字
        if(event[4]==17){
        	animFrame++;
			// Text shows over black on frames 2..14, and the event finishes after frame 15.
			if(animFrame>1&&animFrame<15){
				g.setColor(0);				
				g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				g.setFont(FontStore.wz);	
				int s1=0;
				int str=messages[event[11]&0xff].length();
				//每行7个字
				for(int lx=0;lx<str/7+1?s1*7<str:false;lx++,s1++){
					int str_over=0;
					if((lx+1)*7>str) str_over=str;  
					else  str_over=(lx+1)*7;
					String srt=messages[event[11]&0xff].substring(lx*7,str_over); 
					if(!(srt==null)&&!(srt.length()==0)) {
						//居中
						drawOutlinedText(g,srt,((Canvas)this).getWidth()/2,((Canvas)this).getHeight()/2-17+17*lx,17);
					}
				}
			}
			if(animFrame>15)
			{
				dirty = true;
				event[5]|=0x1; 
				event[5]&=~0x10; 
				done = true;
			}
        }
        
        
        //组队信息
        if(event[4]==19){
        	// This local index hides the static buy/sell index. The low three bits of event[11]
        	// are the pair count, and the mask starts at 0x08 for the first pair. Because
        	// event[11] is a signed byte, masks 0x100 and 0x200 (pairs six and seven) test its
        	// sign, so they follow the 0x80 bit.
        	short index =0x08; 
        	for(int i=0;i<(event[11]&0x07);i++)
        	{
        		byte[] r = findItemById(event[12+i*2]);
        		// A missing record, or one whose r[3] differs, is replaced by a fresh 27-byte
        		// record with the id, the r[3] value and cleared state bits. removeId and addId
        		// therefore always get a record.
        		if((null==r)||r[3]!=event[12+i*2+1]){
	        		r=new byte[27];
	        		r[3]=event[12+i*2+1];
	        		r[2]=event[12+i*2];
	        		r[5]=0;                                
        		}
        		if((index&(int)event[11])!=0)
        		{   
        			removeId(r);
        		}
        		else
        		{
        			addId(r);
        		}
        		index<<=1;
        		r=null;
        		
        		dirty=true;
        	}
        	event[5]|=0x1;     
			event[5]&=~0x10; 
			done=true;
         }
        
        //地图切换事件
        if(event[4]==4)
        {
        	dirty = true;
        	int total = 7; // 总帧数
        	// The high nibble of event[13] selects the mode: 0x10 shows a loading message, and
        	// 0x20 loads at once and finishes in the same call with no transition. The low nibble
        	// picks one of seven 7-frame transitions.
        	if (animFrame==0&&(event[13]&0xf0)==0x10) {
				  //载入中
				  g.setFont(Font.getFont(0, 0, 0));
				  drawOutlinedText(g,"地图载入中……",((Canvas)this).getWidth()/2,((Canvas)this).getHeight()/2,0x21);
				  dirty=false;
            }
        	// Loading starts on frame 1, so frame 0 has already drawn the loading message.
        	if (animFrame==1||(event[13]&0xf0)==0x20) enterStage(event[11],event[12]);
            //!画当前状态
        	if (animFrame<total&&(event[13]&0xf0)!=0x20) {
        		g.setColor(0);
            	if ((event[13]&15)==0)g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
            	// Style 1 is a centred rectangle shrinking to nothing; width 176 at frame 2 gives
            	// x=25 and width 126.
            	if ((event[13]&15)==1)
            		g.fillRect(((Canvas)this).getWidth()*animFrame/2/total,
            			   ((Canvas)this).getHeight()*animFrame/2/total,
            			   ((Canvas)this).getWidth()-((Canvas)this).getWidth()*animFrame/total,
            			   ((Canvas)this).getHeight()-((Canvas)this).getHeight()*animFrame/total);
            	else if((event[13]&15)==2)
            	{             		
            		// Style 2 is a border whose thickness is half the screen times (7-frame)/7,
            		// opening from the centre.
            		int s2=((total-animFrame));
            		g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()*s2/2/total);
                    g.fillRect(0,((Canvas)this).getHeight()*s2/2/total,
                    		   ((Canvas)this).getWidth()*s2/2/total,
                    		   ((Canvas)this).getHeight()-((Canvas)this).getHeight()*s2*2/2/total);
                              
                    g.fillRect(((Canvas)this).getWidth()-((Canvas)this).getWidth()*s2/2/total,
                    		   ((Canvas)this).getHeight()*s2/2/total,
                    		   ((Canvas)this).getWidth()*s2/2/total,
                    		   ((Canvas)this).getHeight()-((Canvas)this).getHeight()*s2*2/2/total);

                    g.fillRect(0,((Canvas)this).getHeight()-((Canvas)this).getHeight()*s2/2/total,
                    		   ((Canvas)this).getWidth(),((Canvas)this).getHeight()*s2/2/total);

                }
            	else if((event[13]&15)==3)
            		g.fillRect(0,((Canvas)this).getHeight()*animFrame/total,((Canvas)this).getWidth(),((Canvas)this).getHeight());
            	else if ((event[13]&15)==4)
                	g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()-((Canvas)this).getHeight()*animFrame/total);
                else if ((event[13]&15)==5)
                	g.fillRect(((Canvas)this).getWidth()*animFrame/total,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
                else if ((event[13]&15)==6)
                	g.fillRect(0,0,((Canvas)this).getWidth()-((Canvas)this).getWidth()*animFrame/total,((Canvas)this).getHeight());
                              
                if ((event[13]&0xf0)==0x10) {
                	//载入中
                	g.setFont(Font.getFont(0, 0, 0));
                	drawOutlinedText(g,"地图载入中……",((Canvas)this).getWidth()/2,((Canvas)this).getHeight()/2,0x21);
                }                 
              animFrame++;
            }else {
            	event[5]|=0x1; 
				event[5]&=~0x10; 
				done = true;
               activateGroup(groupIndex, unitIndex);
               dirty = true;
          }                         
        }
        //!对话
        if (event[4] == 2) {
        	 //窗口
        	int sdsd=24;
        	g.setColor(0x302808);
        	g.fillRect(3,146,170,58);
            drawFrame(g,4,146,172,204);
            g.setColor(0xffffff);
            g.setFont(FontStore.wz);	
            g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
            // A portrait is drawn only when both event[13] and event[14] are set. Without one,
            // sdsd moves the text 24 px left and widens wrapping from 140 to 164 px.
            if (event[13]!=-1&&event[14]!=-1) {
            	//会话头像
          		Image img=getImage(event[13],event[14]);
               	int rx=0; 
               	int ry=getOffset(event[13],event[14]);             	            	
               	g.setClip(6,150,26,48);
               	g.drawImage(img,6+rx,150+ry,20);           	
               	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());     	
               	sdsd=0;
            } 
            if(messages[(int)event[16]&0xff].indexOf("加入队伍")!=-1) {
            	partySize=2;
            }
            if(messages[(int)event[16]&0xff].indexOf("退出队伍")!=-1){
            	partySize=1; 
            }    
            if(partySize==1) {
            	playerSlot=0;
            }
            listCount=0;
            String[]s=new String[3];  
            // wrapText is called three times per page for event[12] pages, but only the last page
            // is drawn.
            for(int pr=0;pr<event[12];pr++)
            {
               for(int i=0;i<(3);i++)
               { 
            	   s[i]=wrapText(event[16]&0xff,140+sdsd);	
            	   if(pr==event[12]-1&&s[i]!=null)
            	   {
                        g.setColor(0xffffff);
                        g.drawString(s[i],34-sdsd,150+i*17+1,20);
            	   }
               }
            }                                 
            // These checks run on every frame the dialog is shown. The bestScore!=0 test and
            // goldReturned keep each transfer from repeating or overwriting savedGold with 0.
            if(messages[(int)event[16]&0xff].indexOf("贪财不义")!=-1&&bestScore!=0){
            	//失去钱
            	savedGold=bestScore;
            	bestScore=0;
            }
            if(messages[(int)event[16]&0xff].indexOf("钱抢回来")!=-1&&!goldReturned){
            	//得到钱
            	bestScore+=savedGold;
            	goldReturned=true;
            }
        }                     
        //!商店/物品列表
        if (event[4] == 8) {   
            byte[] r=findItemById(event[1]);
            g.setFont(FontStore.wz);	
            
        	int bh =FontStore.wz.getHeight()+3;	          
            g.setColor(0x7f654c );
            g.fillRect(0,0,175,207);
            drawFrame(g,0,0,175,207);
            g.setClip(2, bh,173,3);
            drawDoubleLine(g, 2, bh, 173, bh);
            g.setClip(2, bh+3,173,207-4*bh-6);
            g.setColor(0x302808);           
            g.fillRect(2,bh+3,173,207-4*bh-6); 
            g.setClip(2,207-bh*3-6,173,3);
            drawDoubleLine(g, 2, 207-bh*3-6, 173, 207-bh*3-6);
            g.setClip(2,207-bh*3-3,172,bh*2+1);
            g.setColor(0x5e032e);
            g.fillRect(2,207-bh*3-3,172,bh*2+1);  
            g.setClip(169,bh+3,6,207-bh*3-6);
            // The scroll bar is sized in percent of the list: 20 entries with 6 visible and top 7
            // give position 35 and length 30. Short or empty lists draw a full bar, which also
            // avoids dividing by zero.
            if(event[11]!=0 && event[11]>=listVisibleRows)
                drawProgressBar(g,169,bh+3,(207-bh*3-6),(int)(menuTop*100/event[11]),(int)(listVisibleRows*100/event[11]));
            else
                drawProgressBar(g,169,bh+3,(207-bh*3-6),0,100);   
            g.setClip(2, 207-bh-2,173,3);
            drawDoubleLine(g, 2, 207-bh-2, 173, 207-bh-2);
            g.setClip(0,0,175,207); 
            // Record type 0xf marks a trade. It changes the title and adds the buy/sell box over
            // the selected row.
            if(r!=null&&r[4]==(byte)0xf) menuTitle="交  易";
            if(event[11]==0)          
             	drawTitle(g,emptyShopText,menuTitle);
            for(int i=menuTop;i<menuTop+listVisibleRows&& i<event[11];i++)  
            {  
            	// Entry i takes two bytes after the count in event[11]: event[12+2i] indexes
            	// itemNames and event[13+2i] indexes indexOffsets.
            	String st=itemNames[event[11+i*2+1]&0xff];  		
	         	String a=splitLine(st,1);                             	
	         	String b=splitLine(st,0);	
	         	g.setClip(0,0,175,207);
	         	if(i==menuIndex)	
	         	{                              		
	          		drawTitle(g,b,menuTitle);
	          		//选项框
		            g.setColor(0xc88949 );
		            g.fillRect(2,listY+(i-menuTop)*19+1,166,bh-6);
		            g.setColor(0xffffff);
		            g.drawString(a,4,listY+(i-menuTop)*19+1,20);
	         	}
	         	else
	         	{
	         		g.setColor(0xffffff);
	         		g.drawString(a,4,listY+(i-menuTop)*19+1,20);
	         	}
		    	if(r!=null&&r[4]==(byte)0xf&&i==menuIndex) 
		    	{
		            g.setColor(0x7f654c );		
		            g.fillRect(helpLines,listY+(i-menuTop)*19+2,175-helpLines-6,bh*2);
		            drawFrame(g,helpLines,listY+(i-menuTop)*19+2,167,
		            		listY+(i-menuTop)*19+bh*2+2);
		            g.setClip(helpLines,listY+(i-menuTop)*19+2,175-helpLines-6,bh*2);
		            //买卖选项框
		                      if(index==0)
		                      {
			                        g.setColor(0xc88949 );
			                        g.fillRect(helpLines+5,listY+(i-menuTop)*19+5,(175-helpLines-6)/2-6,bh-3);
		                       }
		                       else
		                       {
			                        g.setColor(0xc88949 );
			                        g.fillRect(helpLines+(175-helpLines-6)/2,listY+(i-menuTop)*19+5,(175-helpLines-6)/2-6,bh-3);
		                        }                                  		
		                                 
		                        // The base price from indexOffsets is scaled by
		                        // (((hi+5)&15)+5)/10, where hi is the high nibble of r[11]. Nibble
		                        // 0 gives ×1.0, 3 gives ×1.3, 10 gives ×2.0, and 11 wraps to ×0.5.
		                        // The &0x0f gives the same result whether the byte is read signed
		                        // or not. Multiplying before dividing keeps the tenth: base 100
		                        // with nibble 3 gives 130, and selling shows half, 65.
		                        loseCount=indexOffsets[event[11+menuIndex*2+2]]*((((r[11]>>4)+5)&0x0f)+5)/10;
		                        //买卖
		                        g.setColor(0xffffff);
		                        g.drawString("买",helpLines+8,listY+(i-menuTop)*19+5,20);
		                        g.drawString("卖",helpLines+(175-helpLines-6)/2,listY+(i-menuTop)*19+5,20);
		                      //价格
		                        if(index==0)
		                        {
		                        	g.drawString(""+loseCount+"两",helpLines+8,listY+(i-menuTop)*19+bh+3,20);
		                        }
		                        else 
		                        {	
		                            g.drawString(""+(loseCount/2)+"两",helpLines+8,listY+(i-menuTop)*19+bh+3,20);
		                        }     		
		            } 
	          	}  				
            g.setClip(0,0,175,207); 
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the labels in the lower
            // corners.
            g.drawString("确定",5,205,36);
         	g.drawString("返回",171,205,40);
       } 
        
                 
      ///!事件 战斗
        if (event[4] == 3) {
        	int state=event[7];  
        	if(state==0)
        	{
        		dirty = true;
        		//战斗开始闪屏
        		animFrame++;
        		// The intro flash is white on frames 1, 4 and 5 and blank on 2 and 3. Frame 6
        		// moves to the command state (1) and clears the acted flags. Both paths return
        		// before the battle scene is drawn.
        		if(animFrame>0&&animFrame<2){
        			g.setColor(0xffffff);
        			g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
        		} 
        		if(animFrame>=2&&animFrame<4){ 
        		}  
        		if(animFrame>=4&&animFrame<6){
        			g.setColor(0xffffff);
        			g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
        		}
        		if(animFrame==6){
        			event[7]=1; 
        			//重置我方行动状态 
        			for(int h=0;h<2;h++)actedFlags[h]=0;
        			return false;
        		}    		
        		return false;
        	}
            int t1=((Canvas)this).getWidth() ;
            // t2 is the height above images[8]. Members sit 40 px above it, and each later member
            // is 42 px right and 32 px up.
            int t2=((Canvas)this).getHeight()-SpriteStore.images[8].getHeight();
            drawScreen(g);   
            
            String s=messages[codes[event[11]]];
            int p=FontStore.wz.stringWidth(s) ;
            g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
            //信息栏 宽度随文字伸缩
            g.setColor(0xf0d8a0);
            g.drawRect(1, 0, p+3, FontStore.wz.getHeight());
            g.setColor(0x000000);
            g.drawRect(2, 1, p+1, FontStore.wz.getHeight()-2);
            g.setColor(0x193b5d);
            g.fillRect(3, 2, p, FontStore.wz.getHeight()-3);
            g.setColor(0xffffff);
            g.setFont(FontStore.wz);
            g.drawString(s,3, 2,20);  
			int zu=33;
			g.setColor(0x00FF);
			// The blue bar ends 5 px from the right edge and grows leftward by 33*energy/ammo. The
			// active member's ammo must be nonzero.
			g.fillRect(((Canvas)this).getWidth()-38+zu-zu*energy[activeMember]/ammo[activeMember],((Canvas)this).getHeight()-6,zu*energy[activeMember]/ammo[activeMember],2);
	    	g.setColor(0xbb04ff);		    				
			// The purple bar fills 33 px at 40 kills (coinCount 20 gives 16 px) and stays full
			// beyond that.
			if(coinCount<=40)g.fillRect(5,((Canvas)this).getHeight()-6,(zu)*coinCount/40,2);
			else g.fillRect(5,((Canvas)this).getHeight()-6,(zu),2);
            //敌方状态
            int q=22;
            // The enemy count is (event[14]>>3)+1. The per-enemy arrays hold three entries, so the
            // upper five bits of event[14] may be at most 2.
            for(int i=0;i<(event[14]>>3)+1;i++){ 
            	// Slot s is drawn at x=2+(2-s)*30, y=10+s*18: slot 0 at (62,10), slot 1 at
            	// (32,28), slot 2 at (2,46). The damage preview of state 8 uses the same formula.
            	int ex=2+(2-clockwiseOrder[i])*30;
            	int ey=10+clockwiseOrder[i]*18;           		
             	if(activeFlags[i]>0)   
             	{        
             		g.setClip(ex+4,ey-7,22,5);
             		g.drawImage(SpriteStore.images[9],ex-13,ey-52,20);
             		g.setColor(0xff0000);
             		if((event[5]&0x20)!=0)
             			g.fillRect(ex+6,ey-5,19*activeFlags[i]/(getUnitExp((short)event[11])*10),1);
             		else
             			g.fillRect(ex+6,ey-5,19*activeFlags[i]/getUnitExp((short)event[11]),1);
             		// Bits 8-9 of attrFlags are replaced with enemy i's two-bit field from
             		// event[12] (bits 2i..2i+1). For example, event[12]=0x24 gives enemy 0 the
             		// value 0, enemy 1 the value 1 and enemy 2 the value 2.
             		int flags=(attrFlags&0xfcff)|((((event[12]&0xff)>>(i*2))&0x03)<<8);
	            	if(state==8&&(((actionTarget&0xf0)!=0)||actionTarget==clockwiseOrder[i])){
	              		drawTileImage(g,cachedImages[0],ex+animFrame%2,ey,true,flags);
	              	}
	            	else if(state!=5||currentUnit!=i) {
	            		drawTileImage(g,cachedImages[0],ex,ey,true,flags); 
	            		if(state==3&&actionTarget==clockwiseOrder[i])
                    	{
                    		dg.fillTriangle(ex+11, ey-13-(animFrame & 1)*2, ex+19, ey-13-(animFrame & 1)*2, ex+15, ey-7-(animFrame & 1)*2, 0xff2222ff);
                    		dg.fillTriangle(ex+11, ey-12-(animFrame & 1)*2, ex+19, ey-12-(animFrame & 1)*2, ex+15, ey-8-(animFrame & 1)*2, 0xffffff22);
                    	}                  		 	
	            	}
             	} 
            }
            //我方状态
            int baseX=0+t1-78;
            int baseY=0+t2-40;
            animFrame++;
            for(int i=partySize-1;i>=0;i--){   
            	int f=baseX+i*42;
            	int g1=baseY-i*32;
            	if(assigned[i]!=-1)
            	{
            		if(event[7]!=6||activeMember!=i)
            		{
	                    g.setClip(f-2,g1-10,22,5);
	                    g.drawImage(SpriteStore.images[9],f-19,g1-55,20);
	                    g.setColor(0xff0000);
	                    g.fillRect(f,g1-8,19*hp[i]/maxHp[i],1);  
	                }
                	if(state==1&&activeMember==i){
                		//当前行动角色的指示箭头
                		g.setClip(f-2,g1-18,22,6);
                		int ty=g1-17-animFrame%2*2;
                		g.setColor(0x2222FF);
                		g.fillTriangle(f+3,ty-1,f+15,ty-1,f+9,ty+5);
                		g.setColor(0xFFFF22);
                		g.fillTriangle(f+5,ty,f+13,ty,f+9,ty+4);
                	}
                	if(state==14&&focusMember==i){
                		//选人动画 
                		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
                		int tx=f-10-animFrame%2*2;
                		int ty=g1+1;
                		dg.fillTriangle(tx-1,ty-2,tx-1,ty+10,tx+7,ty+4,0xff2222ff);
                		dg.fillTriangle(tx,ty,tx,ty+8,tx+5,ty+4,0xffffff22);
                	}
                	if(state==9&&(lastMember==i||lastMember==255))
                		drawTileImage(g,SpriteStore.images[i],f+animFrame%2*2,g1,true,imageIndexes[i]);
                	else if(state!=6||activeMember!=i)
                		drawTileImage(g,SpriteStore.images[i],f,g1,true,imageIndexes[i]);
                	//我方行动动画
                	if(state==6&&activeMember==i)
                	{
                		// The member counts as having acted from the first animation frame.
                		actedFlags[activeMember]|=1;
                		if(autoSkill)
                			drawOutlinedText(g,"会心一击",103,10,17);
                		int s3=2+(2-actionTarget)*30;
                		int s4=10+actionTarget*18;   
                		if( selectedAction==99)
                		{	
                			if(activeMember==0)
	                		{
	                			drawTileImage(g,SpriteStore.images[i],s3+20,s4+7,false,imageIndexes[i]);
	                			// This is the same mapping as the enemy's evade chance, but with
	                			// member agility over enemy speed. getUnitSpeed must not be zero.
	                			int ratio=agility[activeMember]/getUnitSpeed((short)event[11]);
	                			if(ratio>0&&ratio<33) shake=30;
	                			if(ratio>33&&ratio<100) shake=ratio*9/10;
	                			if(ratio>=100&&ratio<=200) shake=90+(ratio-100)/10;
	                			if(ratio>200) shake=100;       		            		
		        		        // isBattle is rolled against battleStep2 as a percent chance. When
		        		        // set, enemy damage in state 9 becomes zero.
		        		        if(System.currentTimeMillis()%100 < battleStep2)
						        {      		            			
		        		        	isBattle=true;
						        }
	                			else isBattle=false;
		                		if(animFrame==2){
		                			// effectTime is a clock-based damage percentage, always
		                			// between 95 and 109.
		                			effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
		                			event[7]=8;  
		                		}            		            		
		        		  	}
                			else{
                				drawTileImage(g,SpriteStore.images[i],s3+70,s4+70,false,imageIndexes[i]);
                				int dx=(animFrame-1)*16;
	                			int dy=(animFrame-1)*16;
	                			g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
	        		  	        g.setColor(0x03ACCA);
	        		  	        g.drawLine(s3+71-dx,s4+75-dy,s3+89-dx,s4+93-dy); 
	        		  	        if(animFrame==5){
	                				effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
	                				event[7]=8;  
	                			}           		            			
                			}
                		}
                		else if(selectedAction==ACTION_ATTACK)
					    { 	
					    	drawTileImage(g,SpriteStore.images[i],s3+90,s4+90,false,imageIndexes[i]);
					    	if(animFrame<3){
					    		 g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					    		 g.setColor(0xffffff);
							     g.drawLine(s3+100,s4+86,s3-38,s4-52);
							     g.drawLine(s3+101,s4+85,s3-37,s4-53);
							     g.drawLine(s3+96,s4+90,s3-42,s4-48);
							     g.drawLine(s3+93,s4+93,s3-45,s4-45);
							     g.drawLine(s3+89,s4+97,s3-49,s4-41);
							     g.drawLine(s3+88,s4+98,s3-50,s4-40);
							     g.drawLine(s3+87,s4+99,s3-51,s4-39);
					    		 g.setColor(0x53CDF5);
							     g.drawLine(s3+99,s4+87,s3-39,s4-51);
							     g.drawLine(s3+102,s4+84,s3-36,s4-54);
							     g.drawLine(s3+94,s4+92,s3-44,s4-46);
							     g.drawLine(s3+92,s4+94,s3-46,s4-44);
							     g.drawLine(s3+90,s4+96,s3-48,s4-42);
							     g.drawLine(s3+86,s4+100,s3-52,s4-38);
					    	} 
					    	if(animFrame>=3&&animFrame<6){
					    		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					    		g.setColor(0xffffff);
							    g.drawLine(s3+99,s4+87,s3-39,s4-51);
							    g.drawLine(s3+96,s4+90,s3-42,s4-48);
							    g.drawLine(s3+91,s4+95,s3-47,s4-43);
							    g.drawLine(s3+87,s4+99,s3-51,s4-39);
			            		
							    g.setColor(0x53CDF5);
							    g.drawLine(s3+97,s4+89,s3-41,s4-49);
							    g.drawLine(s3+95,s4+91,s3-43,s4-47);
							    g.drawLine(s3+91,s4+96,s3-48,s4-42);
							    g.drawLine(s3+88,s4+98,s3-50,s4-40);
							    g.drawLine(s3+86,s4+100,s3-52,s4-38);
					    	}  
					    	if(animFrame==6){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}  
					    }
                		else if(selectedAction==ACTION_DEFEND)
                		{ 
                			if(animFrame>=1&&animFrame<6){
                				drawTileImage(g,SpriteStore.images[i],f,g1,true,imageIndexes[i]);
                                g.setColor(0xf8f010);
                                g.drawArc(f-15+(animFrame-1)*5,g1-7+(animFrame-1)*5,43-(animFrame-1)*10,43-(animFrame-1)*10,0,360);
                            } 
                			if(animFrame>=6&&animFrame<12){    
                				drawTileImage(g,SpriteStore.images[i],f-19,g1-8,false,imageIndexes[i]);	
                				int s1=(animFrame-6)*13;
                				int x2=(animFrame-6)*18;
                				for(int ii=-2;ii<3;ii++)
                                {
                                    int x=(ii%2)==0?0:1;
                                    g.drawImage(SpriteStore.images[7],baseX-s1+ii*10+x*10-13*(animFrame-6),baseY-20-x2-ii*10+x*10-6*(animFrame-6),20);
                                } 
                			}                      		
                     		if(animFrame==11){
 	                			effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
 	                			event[7]=8;  
 	                		}        
                		}
                		else if(selectedAction==ACTION_SKILL)
				        {
				        	if(animFrame<6)drawTileImage(g,SpriteStore.images[i],f,g1,true,imageIndexes[i]);
				        	if(animFrame<4){
					        	 g.setColor(0xf8f010);
					             g.drawArc(f-15+(animFrame-1)*5,g1-7+(animFrame-1)*5,43-(animFrame-1)*10,43-(animFrame-1)*10,0,360);	                                                            
				        	} 
				        	if(animFrame==4){
					        	 g.setColor(0x04ff99);
					        	 g.drawArc(f+1,g1+10,6,6, 0,360);	
				     		}
					    	if(animFrame>=6&&animFrame<10){
				    			drawTileImage(g,SpriteStore.images[i],f-12,g1,false,imageIndexes[i]);    				 	    	
				    			g.drawImage(SpriteStore.images[10],(s3-f+33)/3*(animFrame-6)+f-22,(s4-g1+24)/3*(animFrame-6)+g1-15,20);
				    		}
					    	if(animFrame==10){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}  	
				        }
				        else if(selectedAction==actionGuard)
				        {
				        	if(animFrame<6)drawTileImage(g,SpriteStore.images[i],f,g1,true,imageIndexes[i]);
					    	if(animFrame<4){
							    g.setColor(0xf8f010);
				            	g.drawArc(f-15+(animFrame-1)*5,g1-7+(animFrame-1)*5,43-(animFrame-1)*10,43-(animFrame-1)*10,0,360);	                                                            
					    	} 
					    	if(animFrame==4){
					    		g.setColor(0x04ff99);
					    		g.drawArc(f+1,g1+10,6,6, 0,360);	
					       	}
					    	if(animFrame>=6&&animFrame<10){
				            	drawTileImage(g,SpriteStore.images[i],f-12,g1,false,imageIndexes[i]); 
				            	for(int x=-1;x<2;x++){	
						    		g.drawImage(SpriteStore.images[10],(32-f+x*30)/3*(animFrame-6)+f-8,(20-g1-x*10)/3*(animFrame-6)+g1,20);
						    		g.drawImage(SpriteStore.images[10],(32-f+x*30)/3*(animFrame-6)+f,(20-g1-x*10)/3*(animFrame-6)+g1+10,20);
				            	} 						    		 		    
					    	}
					    	if(animFrame==10){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}  	
				        }
				        else if(selectedAction==actionSpecial){
				        	if(animFrame>=1&&animFrame<7)drawTileImage(g,SpriteStore.images[i],f,g1,true,imageIndexes[i]);
				        	if(animFrame>=1&&animFrame<6){
					        	g.setColor(0xf8f010);
				                g.drawArc(f-15+(animFrame-1)*5,g1-7+(animFrame-1)*5,43-(animFrame-1)*10,43-(animFrame-1)*10,0,360);	                                                            
				        	} 
				        	if(animFrame==6){
					        	g.setColor(0xffffff);
					        	g.fillArc(f,g1+12,8,8, 0,360);	
				     		}
					    	if(animFrame>=7&&animFrame<18){
							    int xq=f-12;
				      			drawTileImage(g,SpriteStore.images[i],xq,g1,false,imageIndexes[i]);  				 	    	
				      		}
				        	int xq2=f-55;
							int c0=g1-94;
							int sw=30;
					    	if(animFrame>=8&&animFrame<11){
					    		g.setColor(0xe8e828);
					    		for(int x=-1;x<2;x++)
				            		g.drawArc(xq2-18+x*sw+(animFrame-8)*5,c0+15-x*18+(animFrame-8)*5,sw-(animFrame-8)*6,sw-(animFrame-8)*8,100,300);		
				     		}
					    	if(animFrame==11){
				            	for(int x=-1;x<2;x++)
				            		g.drawImage(SpriteStore.images[5],xq2-7+x*sw,c0+21-x*18,20);	
					     	}
					    	if(animFrame==12){
				          		for(int x=-1;x<2;x++)
				          			g.drawImage(SpriteStore.images[4],xq2-7+x*sw,c0-14-x*18,20);	
					     	}
					    	if(animFrame==13){	
				          		for(int x=-1;x<2;x++)
				           		{
							    	g.setColor(0x45dffb);
							    	g.drawLine(xq2-2+x*sw,c0+10-x*18,xq2-2+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+2+x*sw,c0+10-x*18,xq2+2+x*sw,c0+40-x*18);
							    	g.setColor(0xffffff);
							    	g.drawLine(xq2-1+x*sw,c0+5-x*18,xq2-1+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+1+x*sw,c0+5-x*18,xq2+1+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+x*sw,c0-x*18,xq2+x*sw,c0+40-x*18);
				           		}
					     	}
					    	if(animFrame==14){
				          		for(int x=-1;x<2;x++)
				           		{
							    	g.setColor(0xffffff);
							    	g.drawLine(xq2-1+x*sw,c0+5-x*18,xq2-1+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+1+x*sw,c0+5-x*18,xq2+1+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+x*sw,c0-x*18,xq2+x*sw,c0+40-x*18);
				           		}
					     	}
					    	if(animFrame==15){
				          		for(int x=-1;x<2;x++)
				           		{
							    	g.setColor(0xffffff);
							    	g.drawLine(xq2+x*sw,c0-x*18,xq2+x*sw,c0+40-x*18);
				           		}
					     	}
					    	if(animFrame==17){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}	
				        }
				        else if(selectedAction==actionItem) //使用物品
				        {
				        	drawTileImage(g,SpriteStore.images[i],f,g1,true,imageIndexes[i]);
				            focusMember=activeMember;
				            // With one member standing, the heal goes straight to the acting
				            // member; otherwise state 14 lets the player pick.
				            if(countAliveSlots()==1) {
				            	reserveAmount(120);
				                event[7]=11;
				            }
				            else event[7]=14; //进入选择界面
				            // Using an item only hands over to state 11 or 14 here, so the acted
				            // flag set at the start of the animation is cleared. State 11 sets it
				            // again when the heal plays.
				            actedFlags[activeMember]&=~1;
				        }
				        else if(selectedAction==actionTech)
				        {
				        	if(countAliveSlots()==1) {
				        		drawTileImage(g,SpriteStore.images[i],f,g1,true,imageIndexes[i]);
					            focusMember=activeMember;
					            reserveAmount(200);
					            event[7]=11;
					        }
					        else
					        {
					        	drawTileImage(g,SpriteStore.images[i],baseX+20,baseY-20,true,imageIndexes[i]);
					            // focusMember is set to each member in turn around the two
					            // reserveAmount calls, whose results state 11 shows per member.
					            // 255 then marks the whole party.
					            focusMember=0;
					            damageResults[0]=reserveAmount(200);
					            focusMember=1;
					            damageResults[1]=reserveAmount(200);
					            focusMember=255; 
					            event[7]=11;                         
					        }	
				        }		
				        else if (selectedAction==ACTION_ITEM)
				        {
				        	drawTileImage(g,SpriteStore.images[i],f,g1,false,imageIndexes[i]);
				            if(animFrame<4)
				            {	
				                g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
			                	g.setColor(0xe8e828);                    
			         	        g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,21-animFrame*4,28-animFrame*6,0,360);	
			        	        g.setColor(0xffffff);
			        	        g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,20-animFrame*4,27-animFrame*6,0,360);	
				            } 
					    	if(animFrame>=4&&animFrame<6){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				            	g.setColor(0x04ff99);		
					            g.drawArc(f,g1,7,7, 0,360); 
				                g.setColor(0xffffff);
					            g.fillArc(f+1,g1+1,6,6, 0,360);			
					       	}
					    	if(animFrame>=6&&animFrame<8){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				            	g.setColor(0x04ff99);		
					            g.drawArc(f-9,g1-9,15,15, 0,360);	                                    
				                g.setColor(0xffffff);
					            g.fillArc(f-8,g1-8,14,14, 0,360);	
					       	}
					    	if(animFrame>=8&&animFrame<11){
					    		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				            	g.setColor(0x04ff99);		
					            g.drawArc(f+(( s3-f+40)/2)*(animFrame-8)-22,g1+(( s4-g1+30)/2)*(animFrame-8)-15,25-(animFrame-8)*10,25-(animFrame-8)*10, 0,360);	                                    
				                g.setColor(0xffffff);
					            g.fillArc(f+(( s3-f+40)/2)*(animFrame-8)-21,g1+(( s4-g1+30)/2)*(animFrame-8)-14,24-(animFrame-8)*10,24-(animFrame-8)*10, 0,360);	
					       	}
					    	if(animFrame==11){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}	
				        }
				        else if (selectedAction==actionMagic)
				        {
				        	drawTileImage(g,SpriteStore.images[i],f,g1,false,imageIndexes[i]);                     	 		
				        	if(animFrame<4)
				        	{	
				        		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				        		g.setColor(0xe8e828);                    
				        		g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,21-animFrame*4,28-animFrame*6,0,360);	
				        		g.setColor(0xffffff);
				        		g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,20-animFrame*4,27-animFrame*6,0,360);	                                    
				            } 
					    	if(animFrame>=4&&animFrame<8){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				                g.setColor(0x04ff99);		
					            g.drawArc(f-6-(animFrame-4)*6,g1-(animFrame-4)*5,7+(animFrame-4)*8,7+(animFrame-4)*8, 0,360);	                                    
				                g.setColor(0xffffff);
					            g.fillArc(f-5-(animFrame-4)*6,g1-(animFrame-4)*5+1,6+(animFrame-4)*8,6+(animFrame-4)*8, 0,360);	
					       	}
					    	if(animFrame>=8&&animFrame<10){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				                g.setColor(0x04ff99);		
					            g.drawArc(f-16-19*(animFrame-8),g1-10-16*(animFrame-8),17,17, 0,360);	                                    
				                g.setColor(0xffffff);
					            g.fillArc(f-15-19*(animFrame-8),g1-9-16*(animFrame-8),16,16,0,360);	
					       	} 
					    	if(animFrame>=10&&animFrame<12){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());   
				            	for(int t=-1;t<2;t++){
				            		g.setColor(0x04ff99);		
					                g.drawArc(f+(( 73-f+t*30)*(animFrame-10))-35,g1+(( 64-g1-t*18)*(animFrame-10))-26,10,10, 0,360);	                                    
					                g.setColor(0xffffff);
						            g.fillArc(f+(( 73-f+t*30)*(animFrame-10))-34,g1+(( 64-g1-t*18)*(animFrame-10))-25,9,9,0,360);	    					            			
				            	} 
					       	} 
					    	if(animFrame==12){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}	
				        }
				        else if(selectedAction==actionLast){
				        	drawTileImage(g,SpriteStore.images[i],f,g1,false,imageIndexes[i]);
				        	if(animFrame<4)
				        	{	
				        		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				        		g.setColor(0xe8e828);                    
				        		g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,21-animFrame*4,28-animFrame*6,0,360);	
				        		g.setColor(0xffffff);
				        		g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,20-animFrame*4,27-animFrame*6,0,360);	                                                            
				        	} 
					    	if(animFrame==4){
					    		g.drawImage(SpriteStore.images[11],f-8,g1-8,20);	
					       	}
					    	if(animFrame==5){
					    		g.drawImage(SpriteStore.images[11],f-25,g1-20,20);	
					    	}
					    	if(animFrame==6){
					    		g.drawImage(SpriteStore.images[12],f-70,g1-50,20);                   	            			
					    	}
					    	if(animFrame>=7&&animFrame<9){
					    		g.drawImage(SpriteStore.images[13],f-105,g1-70,20);
					    	}
					    	if(animFrame==9){
					    		g.drawImage(SpriteStore.images[14],f-105,g1-70,20);
					    	}
					    	if(animFrame==11){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}			
				        }
                	}
                	//状态11 回复动画 
                	else if(state==11&&(focusMember==i||focusMember==255))
                	{
                		// When the whole party is healed, the acted flag goes on member 1;
                		// otherwise it goes on the acting member.
                		if(focusMember==255) actedFlags[1]|=1;
                		else actedFlags[activeMember]|=1;
                		if(animFrame<6){
  	                		g.setColor(0xf3f0e9);
  	                		g.drawArc(f+(3-animFrame)*5,g1+20-animFrame*5+4,animFrame*10-8,animFrame*10-8, 0,360);
  	                		g.setColor(0xff36);
	 	                	g.drawArc(f+(3-animFrame)*5-4,g1+20-animFrame*5,animFrame*10,animFrame*10,0,360);
                       	    //显示回复量
                			if(focusMember==255)   lastDamage=damageResults[i];                    	    	
                			// The low 15 bits are the amount shown; bit 0x8000 only switches the
                			// colour to yellow.
                			String str="+"+(lastDamage&0x7fff);
                			if((lastDamage&0x8000)!=0)g.setColor(0xffff00);
                			else g.setColor(0x00ff);
                			g.drawString(str,f-6,g1-6-animFrame*3,20);                      	    	    		
                		}else if(i==1||focusMember==i){
                			resolveTurn(event);
                		}
                	}
                	//状态9 敌方攻击的伤害结算
                	else if(state==9&&(lastMember==i||lastMember==255))
                	{  
                		// Damage is applied on the first frame at or after 3. The state then moves
                		// to 2, so the next frame restarts animFrame.
                		if(animFrame>=3)//计算伤害
                		{
                			int oi=calcEnemyDamage((short)event[11],selectedAction,i)*effectTime/100;
                			if(autoSkill) oi*=2;
                			if(isBattle) oi=0;
                			hp[i]-=oi;
                			
                			if (hp[i] <= 0)
                			{
                				hp[i] = 0;
                				assigned[i] = -1;
                			}
                			//判断游戏结束
                			int k;
                			// k stops at the first member not downed. Reaching partySize means the
                			// whole party is down, which ends the battle with menuIndex 1.
                			for (k = 0; (k < partySize) && (assigned[k] == -1); k++);
                			if (k == partySize)
                			{    
                				event[5]|=0x1; 
                				menuIndex = 1;  //输了     
                				return handleActionResult(event);
                			}
                			
                			// If the member whose turn it is has just been downed, advanceSlot
                			// moves the turn on.
                			if (lastMember == 255)
                			{
                				for (int m = 0; m < partySize; m++)
                				{
                					if (activeMember == m && assigned[m] == -1)
                						advanceSlot();
                				}                                        
                			}
                			else if (assigned[lastMember] == -1 && activeMember == lastMember)
                			{
                				advanceSlot();
                			}
                			currentUnit += 1;
                			event[7]=2;        
                			// continue skips the damage preview and moves to the next member. With
                			// lastMember 255, every target member is handled in this same frame.
                			continue;
                		}
                		int oi=calcEnemyDamage((short)event[11],selectedAction,i)*effectTime/100;
                		if(autoSkill) oi*=2;
                		if(isBattle) oi=0;
                		g.setColor(0xff0000);
                		g.drawString("-"+oi,f-6,g1-6-animFrame*3,20);                     		                        		
                	}
            	}
            }
            
            //下一个敌人行动
            if (state==2) {
            	blocked=false;	
            	if (currentUnit >= (event[14]>>3)+1)
            	{                	      
            		animFrame=0;
            		for(int h=0;h<2;h++)actedFlags[h]=0;
            		event[7]=1;
            	}
            	else
            	{	            		  
            		animFrame=0;
            		if (activeFlags[currentUnit]>0)
            			event[7]=5;
            		else
            			currentUnit+=1;
            	}
            }
            
            //我方攻击结算
            if(state==8){
            	if(animFrame<5){
            		// Damage is calcDamage scaled by effectTime, which lies in 95..109; e.g.
            		// 40*103/100 = 41. A critical doubles it and blocked zeroes it.
            		int s2=calcDamage((short)event[11],selectedAction)*effectTime/100;
            		//会心一击
            		if(autoSkill)
            			s2*=2; 
            		if(blocked) s2=0;
            		g.setColor(0xffffff);
            		for(int s5=0;s5<3;s5++){
            			// This loop walks screen slots, so counterOrder converts each slot to the
            			// enemy whose health is checked. A nonzero high nibble in actionTarget
            			// means every living enemy is hit.
            			if((((actionTarget&0xf0)!=0)||s5==(actionTarget&0xf))&&activeFlags[counterOrder[s5]]>0)
            				g.drawString("-"+s2,2+(2 - s5)*30+5,10+s5*18+10-animFrame*2,20);
            		} 		              	
            	}
            	if(animFrame==5){
            		int s5=calcDamage((short)event[11],selectedAction)*effectTime/100;	              		 	
            		if(autoSkill)
            			s5=s5*200/100; 
            		if(blocked) s5=0;
            		for(int s2=0;s2<(event[14]>>3)+1;s2++){
            			// Here s2 is the enemy index, so the chosen slot in actionTarget's low
            			// nibble is converted with counterOrder before comparing. This must agree
            			// with the preview loop, or the number shown and the enemy hurt would
            			// differ.
            			if((((actionTarget&0xf0)!=0)||(s2==counterOrder[(actionTarget&0xf)]))&&activeFlags[s2]>0)
            			{
            				// Health drops only on frame 5; frames 0..4 only preview the number.
            				// Each kill adds getUnitReward to damage and bumps keyCount,
            				// paletteData[0] and coinCount exactly once, because activeFlags is
            				// pinned to 0 and the > 0 test then excludes that enemy.
            				activeFlags[s2]-=s5;
            				if(activeFlags[s2]<=0){
            					damage+=getUnitReward((short)event[11]); 
            					activeFlags[s2]=0;	           
            					keyCount++;
            					paletteData[0]++;
            					coinCount++;
            				}
            			} 
            		}
            		//查看敌人是否全灭
            		int s2;
            		// s2 stops at the first enemy still alive. Reaching the count means all are
            		// down, which ends the battle with menuIndex 0.
            		for(s2=0;s2<(event[14]>>3)+1&&activeFlags[s2]<=0;s2++);
            		if(s2==((event[14]>>3)+1)){
            			menuIndex = 0;  
            			//胜利
            			event[5]|=0x1; 
            			return handleActionResult(event);
            		}
            		resolveTurn(event);         	    	 
            	}  	                 	
            }	 
            
            //敌人选择攻击目标
            if(state==5)
            { 
            	int af=0;
            	int b=0;
            	int minFrame=4;
            	// lastMember is chosen only on frame 1 and kept for the damage step in state 9.
            	if(animFrame==1)
            	{
            		// Targeting uses the clock. When millis/20 % 6 is nonzero (about five times in
            		// six), one member is picked; otherwise lastMember 255 targets the whole
            		// party.
            		if(System.currentTimeMillis()/20%6!=0){
            			lastMember=(int)(System.currentTimeMillis()/20%partySize);
            			// Starting from a clock-chosen slot, downed members are skipped forward
            			// with wrap-around. The loop ends because a fully downed party ends the
            			// battle in state 9 before another enemy turn.
            			while(assigned[lastMember]==-1)
            			{
            				lastMember++;
            				if(lastMember==partySize) lastMember=0;
            			}
            			// The evade chance in percent comes from the integer quotient of enemy
            			// speed over member agility. A quotient of 1..32 gives 30, 34..99 gives
            			// 90% of it, 100..200 gives 90 plus a tenth of the excess, and above 200
            			// gives 100; e.g. 50 gives 45 and 150 gives 95. Exactly 0 or 33 matches no
            			// branch and keeps the previous value. Agility must be nonzero.
            			int ratio=getUnitSpeed((short)event[11])/agility[lastMember];
            			if(ratio>0&&ratio<33) battleStep2=30;
            			if(ratio>33&&ratio<100) battleStep2=ratio*9/10;
            			if(ratio>=100&&ratio<=200) battleStep2=90+(ratio-100)/10;
            			if(ratio>200) battleStep2=100;		                    		            		
            			if(System.currentTimeMillis()%100 <battleStep2)
            			{
            				blocked=true; 
            			}else  isBattle=false;  		                       
            		}
            		else{
            			lastMember=255;
            		}
            	}
            	// The lunging enemy is drawn at its target's row: member i uses row 2i. A
            	// whole-party attack uses row 1, between the two members.
            	int row=lastMember*2; 
            	if(lastMember==255)   row=1;             
            	int dx=5;
            	int dy=15;
            	for(int ii=0;ii<(event[14]>>3)+1;ii++)
            		if(currentUnit==ii)
            		{
            			int flags=(attrFlags&0xfcff)|((((event[12]&0xff)>>(ii*2))&0x03)<<8);	
            			drawTileImage(g,cachedImages[0],baseX-30-dx,baseY-20*row-dy,false,flags);
            		} 
            	if(animFrame>=minFrame)
            	{
            		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
            		// A critical (autoSkill) occurs when millis/10 % 20 is 0, about once in
            		// twenty. It doubles damage in states 8 and 9.
            		if(System.currentTimeMillis()/10%20==0) autoSkill=true;
            		else autoSkill=false;
            		event[7]=9;
            	}              
            }
            
            // Any state change this frame resets animFrame to 0. Because animFrame++ runs before
            // the state handlers, the next frame of the new state sees animFrame 1.
            if(state!=event[7]) animFrame=0;
        }
        //角色属性面板
        Image image=tileImages[0x45];   
        int h=24;       
        if(event[4]==11){
        	int bh =(Font.getFont(0, 0, 0)).getHeight();
        	g.setColor(0x7f654c );
            g.fillRect(0,0,175,207);//背景
            drawFrame(g,0,0,175,207);
            g.setClip(2, bh,173,3);
            drawDoubleLine(g, 2, bh, 173, bh);
            g.setClip(2, bh+3,29,2*bh);            
            // Background tiles are 24 px but placed every 22 px vertically, so rows overlap by 2
            // px.
            for(int j=0;j<((Canvas)this).getWidth()/h;j++)
            for(int i=0;i<((Canvas)this).getHeight()/h;i++)
            	g.drawImage(image,j*h,i*h-i*2,20);	    
            g.setClip(32,bh+3,142,2*bh);  
            g.setColor(0x5e230e);
            g.fillRect(32,bh+3,142,2*bh);
            if(playerSlot==0){
            g.setClip(4,6,26,50);
	            g.drawImage(menuIcon,4,6,20);
            }
            else{
            	g.setClip(4,6,26,48);
            	g.drawImage(cursorIcon,4,-282,20);
            }
            g.setClip(30, bh+3,3,2*bh+4);
            drawDoubleLine(g, 30, bh+3, 30, 3*bh+2);
            g.setClip(2, 3*bh+2,173,3);
            drawDoubleLine(g, 2, 3*bh+2, 173, 3*bh+2);
            g.setClip(2, 4*bh+3,173,3);
            drawDoubleLine(g, 2, 4*bh+3, 173, 4*bh+3);
            g.setClip(2,4*bh+6,172,207-5*bh+6);
    		for(int j=0;j<((Canvas)this).getWidth()/h+1;j++)
    		for(int i=0;i<((Canvas)this).getHeight()/h;i++)
		    	g.drawImage(image,j*h,i*h-i*2,20);	  
		    g.setClip(169,4*bh+6,5,207-5*bh-8);
		    drawProgressBar(g,169,4*bh+6,(207-bh-2),0,100);
		    g.setClip(2, 207-bh-2,173,3);
	        drawDoubleLine(g, 2, 207-bh-2, 173, 207-bh-2);
	        g.setClip(0,0,((Canvas)this).getWidth(),bh*4+3); 
	        g.setColor(0xffffff);     
	        g.setFont(Font.getFont(0, 0, 0));
        	g.setFont(Font.getFont(0, 0, 16));
	        g.drawString("级别:",35,3,20); 
	        g.drawString("人斩:",90,3,20);    
            g.drawString("生命值:",35,bh+4,20);     
            g.drawString("气力值:",35,2*bh+4,20);     
            g.drawString("金钱:",4,3*bh+6,20);     
            g.drawString(""+level2[playerSlot],71,4,20);  			
			g.drawString(""+keyCount,126,4,20);			
			g.drawString(""+hp[playerSlot]+"/"+maxHp[playerSlot],87,bh+5,20);			
			g.drawString(""+energy[playerSlot]+"/"+ammo[playerSlot],87,2*bh+5,20);			
			g.drawString(""+bestScore+"两",41,3*bh+6,20);   
			
			g.setClip(0,4*bh+6,((Canvas)this).getWidth(),207-5*bh-10);   
			int sx=4;			
			int sy=4*bh+6+textOffset;   
			int q=80;
			g.drawString("攻击力:",sx,sy,20);			
			g.drawString("防御力:",sx+q,sy,20);	
			sy+=bh;
			g.drawString("技杀/技防:",sx,sy,20); 
			sy+=bh;
			g.drawString("武器 :",sx,sy,20);
			sy+=bh;
			g.drawString("防具 :",sx,sy,20);	
			sy+=bh;
			g.drawString("宝物 :",sx,sy,20);  
			//方向键滚动 属性面板
			sx=56;	
			sy=4*bh+6+textOffset+1;
			String str ;
			//特定三件装备齐全时攻防各加15
			if(equip[0][0]==14&&equip[0][1]==23&&equip[0][2]==43)
				str= ""+(attack[playerSlot]+attackBonus[playerSlot]+15);
			else str= ""+(attack[playerSlot]+attackBonus[playerSlot]);					
			g.drawString(str,sx,sy,20); 	
			sx=134;			
			if(equip[0][0]==14&&equip[0][1]==23&&equip[0][2]==43)
				str= ""+(baseDefense[playerSlot]+bonusDefense[playerSlot]+15);
			else  str= ""+(baseDefense[playerSlot]+bonusDefense[playerSlot]);					
			g.drawString(str,sx,sy,20); 
			sx=76;	
			sy+=bh;
			str= ""+hitPoints[playerSlot];
			g.drawString(str,sx,sy,20);
			sx=45;	
			sy+=bh;
			str="无";
			// A negative slot means nothing is equipped and shows "无"; otherwise itemIds maps the
			// slot value to a message.
			if(equip[playerSlot][0]>=0)
				str=splitLine(messages[itemIds[equip[playerSlot][0]]],1);
			g.drawString(str,sx,sy,20);
			sy+=bh;  
			str="无";			
			if(equip[playerSlot][1]>=0)str=splitLine(messages[itemIds[equip[playerSlot][1]]],1); 
			g.drawString(str,sx,sy,20);	
			sy+=bh;  
			str="无";			
			if(equip[playerSlot][2]>=0)str=splitLine(messages[itemIds[equip[playerSlot][2]]],1); 
			g.drawString(str,sx,sy,20);	
			g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());	
			g.setColor(0xffffff);
			g.drawString("查看物品",5,((Canvas)this).getHeight()-3,36);
			g.drawString("返回",171,((Canvas)this).getHeight()-3,40);	 			
        }
        
        //事件完成且带有0x20标记时重新加入
        if (done&&(event[5]&0x20)!=0)addId(event);
        return done;                        
    }	
}
