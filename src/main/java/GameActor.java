/**
 * 游戏对象节点 - 管理角色状态机、碰撞检测和脚本执行
 */
public final class GameActor extends WidgetNode
{
	/**
	 * 玩家节点的引用，持有游戏中玩家角色的唯一实例
	 */
	static         GameActor       player          ;
	// 传送点节点索引
	static         int             warpTarget     ;
	// 计数器
	static         int[]           counters       =  new int[3];
	/**
	 * Vertical camera offset. The player's prepareFrame recomputes it each frame as (60 in
	 * subState 8, else 30) minus GameCanvas.centerY. Script opcode 21 copies it when its offset
	 * operand is 4095.
	 */
	static         int             cameraOffsetY      ;
	/**
	 * Offset chosen by script opcode 21: either its literal operand or, for the 4095 marker, the
	 * current cameraOffsetY.
	 */
	static         int             scriptCameraOffsetY     ;
	// 状态标志常量定义
	private static final  int      S_MOVING       =  0x10000;
	/**
	 * S_PROBE marks actors that attackTargets may damage. S_MOVING marks actors whose blocking
	 * contact hurts the player in handleCollisions.
	 */
	private static final  int      S_PROBE        =  0x20000;
	/**
	 * collisionFlagsWith returns MS_BLOCKED and the 0x400 bit only for the player.
	 * handleCollisions reads blockerX for MS_BLOCKED and blockerY for 0x400.
	 */
	private static final   int     MS_BLOCKED     =  0x200;
	/**
	 * MS_COLLIDE makes handleCollisions walk the contacts list. collisionFlagsWith strips it while
	 * the player's lives are 0.
	 */
	private static final   int     MS_COLLIDE     =  0x800;
	/**
	 * With MS_FALL and a deltaY of at least 4096, handleCollisions sends the player to state 5,
	 * except in subState 25.
	 */
	private static final   int     MS_FALL        =  0x1;
	/**
	 * Besides being a tile flag, this bit marks branch entries in action words: such an action
	 * goes through resolveNext instead of being applied.
	 */
	private static final   int     MS_HITTER      =  0x1000;
	/**
	 * Part of every nonzero result of tileFlags. hitTest uses it to tell the first solid contact
	 * from later ones.
	 */
	private static final   int     MS_SOLID       =  0x10;
	/**
	 * Tile flag for tile 3. In hitTest a stomp point takes priority over hitter and ladder points.
	 */
	private static final   int     MS_STOMP       =  0x80;
	// 游戏状态变量
	private                int     subState      ;
	/**
	 * Frame counter. It is incremented at the end of each prepareFrame, zeroed by actions carrying
	 * BHA_WAIT and used by the script wait opcode. The player's subState 8 also stores input bits
	 * above bit 24 in it.
	 */
	private                int     stateTimer    ;
	/**
	 * Request collected during one prepareFrame. It is reset to -1 at the start of the frame and
	 * dispatched at the end.
	 */
	private                int     nextState     ;
	/**
	 * Copied from field 3 of a behavior row by applyBehavior. Bit 1 makes handleHit refuse hits.
	 */
	private                int     actionFlags   ;
	/**
	 * Holds the S_PROBE and S_MOVING bits that onCreate sets per code.
	 */
	private                int     behaviorFlags ;
	/**
	 * Field 2 of the current row, followed once the sequence finishes. -1 means none, other
	 * negatives are sleep or enable commands, and a set MS_HITTER bit means a branch.
	 */
	private                int     nextAction    ;
	/**
	 * Indexed by the state numbers given to dispatchState. Each value is an action word: low byte
	 * is a row number, high byte holds flags.
	 */
	private                short[] stateMap      ;
	/**
	 * Rows of five shorts: subState, sequence, next action, action flags and node flags. For code
	 * 25 it holds a script row from scriptTables instead.
	 */
	private                short[] behaviorData  ;
	/**
	 * The actor this one is attached to or carrying. collisionFlagsWith ignores contact with it.
	 */
	private                GameActor linkedActor ;
	/**
	 * Reused per code: hit marker for codes 6 and 19/22, remaining-follower count for a code 23/24
	 * spawner, throw scratch for 20/21, and the player's 14 marker before a grab. handleCollisions
	 * sets it to -1 at the end of every call.
	 */
	private                int     hitCount      ;
	/**
	 * Last executed script opcode for code 25, so that a wait restarts its timer only on entry.
	 * The player keeps a frameIndex here while dropping off an object.
	 */
	private                int     prevOp        ;
	         /**
	          * Hit points. handleHit decrements them before choosing the reaction.
	          */
	         int           lives         ;
	/**
	 * Player countdown used in subState 23. Outside that state a negative value moves back toward
	 * 0.
	 */
	private                int     waitFrames    ;
	/**
	 * Script cursor for code 25. It is reused as a hit counter (code 1), chase speed (code 6),
	 * combo step (player) and spawn count (state 7 of codes 4/10/13/15).
	 */
	private                int     scriptPos     ;
	/**
	 * Set to INVULNERABILITY_TIMER on each counted hit and lowered once per frame. handleHit
	 * refuses hits while it is positive.
	 */
	private                int     invulnTimer   ;
	/**
	 * Grab point recorded by hitTest. It is shifted left by 4 before being compared with pixel
	 * bounds.
	 */
	private                int     targetX       ;
	private                int     targetY       ;
	// 行为常量
	private static final   int     BHF_SLEEP     =  0x4000000   ;
	/**
	 * The player's subState 8 ORs these bits into stateTimer. Shifted right by 24 they become 4
	 * (BHF_SLEEP), 2 (BHF_TURN_LEFT) and 1 (BHF_TURN_RIGHT), the values that subState tests.
	 */
	private static final   int     BHF_TURN_LEFT =  0x2000000   ;
	private static final   int     BHF_TURN_RIGHT =  0x1000000  ;
	/**
	 * PROBE_FAR and PROBE_NEAR come from tiles 2 and 14. handleCollisions hurts the player on
	 * PROBE_FAR; on PROBE_NEAR it first sets lives to 1, so a counted hit drops them to 0 and
	 * leads to state 42.
	 */
	private static final   int     PROBE_FAR      =  0x4000     ;
	private static final   int     PROBE_NEAR     =  0x8000     ;
	/**
	 * Collision bit that starts pushing the blocker in handleCollisions while the player is in
	 * subState 1 or 10.
	 */
	private static final   int     PROBE_TURN     =  0x2000     ;
	// 碰撞和状态标志
	private static final   int      MS_LADDER     =  0x100       ;
	// 行为控制标志
	private static final  int      BHA_TURN_LEFT  =  0x800         ;
	/**
	 * These bits sit in the high byte of an action word and reach applyBehavior as its flags.
	 * BHA_TURN_LEFT flips facing, BHA_WAIT zeroes stateTimer, BHA_CHAIN1 passes 12 instead of 15
	 * to setSequence, and 0x400 forces a restart.
	 */
	private static final   int      BHA_WAIT       =  0x2000         ;
	private static final   int      BHA_CHAIN1     =  0x4000         ;

	// 几何常量
	private static final   int      WL_BOUNDS_B   =  2              ;

	/**
	 * Pixel distance used for small nudges and for the chase aim point beside the player.
	 */
	private static final short PROXIMITY_THRESHOLD = 10;
	/**
	 * MS_HITTER plus MS_STOMP: either grab point lets a player in subState 2 or 6 latch on.
	 */
	private static final int SOLID_COLLISION_FLAG = 0x1080;
	/**
	 * Four frames of invulnerability, counted down by prepareFrame.
	 */
	private static final int INVULNERABILITY_TIMER = 4;

	// 状态保护值
	public static int stateGuard0 = 27589;
	/**
	 * At the top of each method a stateGuard is compared with the SplashCanvas.decodedKeys entry
	 * of the same index. On a mismatch the method returns at once with its neutral result.
	 */
	public static int stateGuard1 = 53573;
	public static int stateGuard2 = 18043;
	public static int stateGuard3 = 35903;
	public static int stateGuard4 = 17598;
	public static int stateGuard5 = 56919;
	public static int stateGuard6 = 65362;
	public static int stateGuard7 = 46214;

	// 脚本是否正在运行
	static boolean scriptRunning;

	// 角色行为管理变量
	private static short[] idleActions =
		{
			0, 1, 2, 16387, 5, 4, 6, 8199, 8, 8201, 16388, 8202, 4096, 11, 12, 2, 13, 14, 15, 16, 17, 18,
			19, 20, 21, 8214, 23, 24, 25, 26, 27, 28, 30, 31, 33, 34, 35, 36, 37, 8230, 39, 40, 41, 25, 30, 31, 32,
			24
		};
	/**
	 * Five shorts per row, addressed by applyAction as (action & 0xff) * 5. The player uses this
	 * table together with idleActions.
	 */
	private static short[] idleBehaviors =
		{
			1, 1, -1, 0, 1, 0, 0, -1, 0, 1, 2, 2, 16388, 0, 0, 3, 4, 16388, 0, 0, 2, 26, -1, 0, 0, 4, 23,
			-1, 0, 0, 5, 24, 1, 0, 0, 6, 20, -1, 0, 0, 7, 22, 16388, 0, 0, 8, 10, -1, 0, 0, 9, 26, -1, 0, 0, 2, 12,
			16388, 0, 0, 2, 12, 16388, 0, 0, 10, 6, -1, 0, 0, 11, 32, -1, 0, 0, 12, 15, -1, 0, 0, 13, 15, -1, 0, 0,
			14, 29, -1, 0, 0, 15, 14, -1, 0, 0, 15, 16, -1, 0, 0, 16, 11, -1, 0, 0, 17, 8, 1, 1, 0, 18, 5, 8221, 0,
			0, 19, 28, 15, 0, 0, 27, 41, -1, 0, 0, 27, 1, -1, 0, 1, 18, 33, 8221, 0, 0, 18, 34, 8221, 0, 0, 18, 35,
			8221, 0, 0, 22, 0, -1, 0, 1, 27, 0, -1, 0, 0, 27, 40, -1, 0, 0, 27, 33, -1, 0, 0, 2, 31, 16388, 0, 0, 2,
			19, 16388, 0, 0, 2, 27, -1, 0, 0, 24, 9, 4, 0, 0, 19, 28, 16, 0, 0, 25, 37, -1, 0, 1, 0, 39, 1, 1, 1,
			25, 38, -1, 0, 1, 26, 7, -1, 1, 0
		};
	/**
	 * Table pair used by codes 4, 8, 10, 12, 13, 15 and 16. onCreate scans crouchBehaviors for the
	 * row matching subState and kind.
	 */
	private static short[] crouchActions =
		{
			0, 1, 2, 3, 14, 8210, 20, 22, 23, 26
		};
	private static short[] crouchBehaviors =
		{
			1, 16, 1, 0, 0, 0, 15, -1, 0, 0, 0, -1, -1, 0, 0, 0, -1, -1, 0, 0, 0, 31, -1, 0, 0, 0, 32, 6,
			0, 0, 0, 33, 7, 0, 0, 0, 34, 8, 0, 0, 0, 35, 5, 0, 0, 0, 17, 10, 0, 0, 3, 18, 11, 0, 0, 3, 19, 12, 0, 0,
			3, 20, 9, 0, 0, 0, 9, -1, 0, 0, 0, 10, -4, 0, 0, 0, 1, -1, 0, 0, 0, 0, -1, 0, 0, 0, 3, -1, 0, 0, 7, 5,
			-1, 0, 0, 4, 0, -1, 0, 0, 6, 1, -1, 0, 0, 0, 6, -1, 0, 0, 0, 7, 23, 0, 0, 0, 8, -1, 0, 0, 0, 0, 0, 0, 0,
			0, 4, -1, 0, 0, 0, 2, -4, 0, 0
		};
	/**
	 * Table pair used by code 6.
	 */
	private static short[] jumpActions = { 0, 8193, 2, 3, 5 };
	private static short[] jumpBehaviors =
		{
			1, 2, -1, 0, 0,   2, 3, -1, 0, 0,   3, 7, -1, 0, 0,   4, 4, 4, 1, 0,   5, 5, -1, 1, 0,   4, 6, -4, 1, 0
		};
	/**
	 * Table pair used by code 7.
	 */
	private static short[] climbActions =
		{
			2048, 8193, 2, 3, 1028, 5, 6, 9, 10, 11, 12, 13
		};
	private static short[] climbBehaviors =
		{
			0, 1, -1, 0, 1, 0, 0, -1, 0, 0, 1, 1, -1, 0, 1, 2, 2, 2, 0, 0, 3, 3, 4097, 0, 0, 4, 7, -4, 1,
			0, 5, 8, 7, 0, 0, 5, 12, 6, 0, 0, 5, 0, 9, 0, 0, 5, 2, 8, 0, 0, 5, 9, -1, 0, 0, 5, 1, -1, 0, 0, 5, 8,
			-1, 0, 0, 5, 0, -1, 0, 0
		};
	/**
	 * Table pair used by codes 19 and 22.
	 */
	private static short[] fallActions =
		{
			3, 1, 2, 8197, 4, 5, 7, 0, 6, 7, 2049, 8, 9
		};
	private static short[] fallBehaviors =
		{
			2, 1, -1, 0, 0, 0, 1, -1, 0, 0, 1, 1, -1, 0, 0, 7, 3, -1, 0, 0, 5, 8, -4, 1, 0, 3, 4, -1, 1, 0,
			6, 5, 0, 3, 0, 3, 2, 5, 1, 0, 0, 0, -1, 0, 0, 4, 6, 0, 0, 0
		};
	/**
	 * Table pair used by codes 20 and 21.
	 */
	private static short[] swimActions =
		{
			0, 2, 3, 4, 0, 5
		};
	private static short[] swimBehaviors =
		{
			1, 1, 8193, 0, 0, 2, 0, 2, 0, 0, 0, 0, -1, 0, 0, 3, 2, 0, 0, 0, 4, 4, 6, 1, 0, 4, 6, -4, 0, 0,
			4, 7, -5, 1, 0
		};
	/**
	 * Table pair used by code 1.
	 */
	private static short[] runActions =
		{
			0, 1, 2, 3, 4, 5, 6, 1031, 10
		};
	private static short[] runBehaviors =
		{
			1, 1, -1, 0, 1, 5, 1, -1, 0, 1, 0, 0, -1, 0, 0, 2, 6, 0, 0, 0, 3, 7, 0, 0, 0, 6, 2, 8, 0, 0, 4,
			9, 9, 1, 0, 6, 4, 8, 0, 0, 6, 3, 0, 0, 0, 4, 10, -4, 1, 0, 2, 6, 0, 1, 0
		};
	/**
	 * Table pair used by codes 23 and 24.
	 */
	private static short[] hitActions =
		{
			1, 7, 8194, 5, 3, 8, 11, 14, 1039, 16, 8193, 0, 17, 18, 19
		};
	private static short[] hitBehaviors =
		{
			0, 0, 8193, 0, 0, 1, 1, 4, 0, 0, 2, 2, -1, 0, 0, 5, 10, -4, 0, 0, 1, 0, -1, 0, 0, 7, 4, 8198,
			0, 0, 6, 4, -1, 0, 0, 5, 10, -4, 0, 0, 8, 12, 9, 1, 0, 9, 13, 8203, 0, 0, 10, 10, 11, 0, 0, 10, 0, 12,
			0, 0, 10, 0, 10, 0, 0, 10, 0, 14, 0, 0, 12, 12, 1, 1, 0, 13, 5, 14, 0, 0, 15, 6, -4, 1, 0, 16, 4, -1, 0,
			0, 16, 0, -1, 0, 0, 16, 1, -1, 0, 0
		};
	/**
	 * Table pair used by code 2.
	 */
	private static short[] deathActions =
		{
			0, 1, 2, 3
		};
	private static short[] deathBehaviors =
		{
			0, 0, -1, 0, 0,    0, 1, -1, 0, 0,   0, 2, -1, 0, 0,   0, 3, 4, 0, 0,    0, 4, -1, 0, 0
		};
	/**
	 * 动画帧数据数组，每个子数组由三元组序列构成
	 */
	static final short[][] animationFrames = {
		{ 0, 24, 52 },
		{ 0, 24, 53 },
		{ 1024, 26, 54 },
		{ -1, 26, 55, 1024, 24, 56, 0, 25, 57, 1024, 24, 56, -1, 26, 58, -1, 26, 59, -1, 26, 60, -1, 26, 61, -1,
			26, 62, 1024, 24, 63 },
		{ 1024, 24, 68, 0, 26, 64, 1024, 24, 65, 1024, 24, 66, 0, 26, 67 },
		{ 0, 25, 69, -1, 26, 70, 0, 25, 71, -1, 26, 72, -1, 26, 73, 0, 24, 74, -1, 26, 75, -1, 26, 76 },
		{ 1024, 25, 77, 0, 24, 78, 1024, 25, 79, 0, 24, 80, 1024, 25, 81, 0, 24, 82, 1024, 25, 83 },
		{ 0, 24, 84, 1024, 25, 85, 0, 24, 86, 1024, 25, 87, 0, 24, 88, 0, 24, 89, 1024, 25, 90, 0, 24, 91, 1024,
			25, 92 },
		{ 0, 24, 93, -1, 25, 94, 0, 24, 95, -1, 25, 96, 1024, 25, 97, 0, 24, 98, 1024, 25, 99, 0, 24, 100 },
		{ 1024, 26, 101, 0, 24, 102, 1024, 26, 103, 0, 24, 104 },
		{ 1024, 25, 105, 0, 24, 106, 1024, 25, 107 },
		{ 1024, 26, 108, 0, 24, 109, 1024, 25, 110 },
		{ 0, 24, 111, 0, 24, 112 } };

	/**
	 * 脚本表格，用于存储游戏中的脚本数据。
	 * 每个脚本是一个短整型数组，包含脚本的指令和参数。
	 */
	private static short[][] scriptTables = {
		// 脚本0
		{ 23, 49, 0, 23, 21, 0, 12, 1, 13, 160, 370, 2, -2, 7, -1, 90, 380, 0, -2, 6, 1, 2, -3, 7, -1,
			120, 380, 0, -3, 7, 0, 1, 3, 2, -4, 7, -1, 240, 375, 0, -4, 6, 0, 2, -5, 7, -1, 210, 375, 0, -5, 7, 1,
			10, 0, 160, 1, 10, 0, 0, 44, 0, 1, 10, 5, 0, 0, 0, 44, 1, 2, -6, 24, -1, 300, 380, 0, -6, 12, 0, 12, 30,
			13, 230, 370, 5, 1, 0, -6, 13, 0, 5, 2, 0, -6, 14, 1, 1, 20, 4, -2, 4, -3, 4, -4, 4, -5, 4, -6, 12, 10,
			21, 0, 4095, 14, 0, 0, 0, 1, 1, 23, 50, 1, 23, 22, 1, -1 },
		// 脚本1
		{ 3, 0, 269, 525, 0, 0, 45, 0, 12, 1, 13, 100, 480, 2, -2, 7, -1, 78, 515, 0, -2, 8, 1, 2, -3, 7, -1, 98,
			525, 0, -3, 8, 1, 14, -3, 2, -4, 2, -1, 29, 523, 0, -4, 1, 1, 1, 50, 0, -2, 10, 1, 0, -3, 10, 1, 0, -4,
			0, 1, 1, 10, 5, 3, 0, -2, 8, 1, 0, -3, 8, 1, 0, -4, 1, 1, 14, -4, 1, 50, 0, -4, 0, 0, 1, 10, 0, -4, 1,
			1, 12, 10, 21, 0, 4095, 14, 0, 1, 30, 4, -2, 4, -3, 4, -4, 0, 0, 1, 1, -1 },
		// 脚本2
		{ 0, 0, 44, 0, 12, 1, 13, 3380, 307, 2, -2, 24, -1, 3329, 291, 0, -2, 13, 1, 5, 4, 0, -2, 12, 1, 1, 20,
			0, -2, 13, 1, 2, -3, 15, -1, 3404, 306, 1, 10, 0, 0, 43, 0, 1, 20, 12, 10, 21, 0, 4095, 14, 0, 1, 30, 4,
			-2, 0, 0, 1, 1, -1 },
		// 脚本3
		{ 0, 0, 43, 1, 2, -2, 7, -1, 1315, 905, 0, -2, 11, 1, 2, -3, 7, -1, 1400, 905, 0, -3, 11, 0, 2, -4, 2,
			-1, 1355, 905, 0, -4, 2, 0, 1, 10, 0, 0, 44, 1, 12, 30, 21, -4, 0, 14, -4, 5, 5, 12, 20, 21, 0, 0, 14,
			0, 0, -2, 8, 1, 0, -3, 8, 1, 0, -4, 0, 0, 0, 0, 43, 1, 1, 30, 4, -2, 4, -3, 0, 0, 44, 1, 1, 10, 5, 6, 1,
			10, 4, -4, 0, 0, 1, 1, -1 },
		// 脚本4
		{ 0, 0, 44, 0, 2, -2, 2, -1, 51, 518, 0, -2, 0, 1, 1, 10, 5, 7, 0, 0, 44, 1, 0, -2, 1, 1, 1, 20, 4, -2,
			1, 10, 0, 0, 1, 1, -1 },
		// 脚本5
		{ 0, 0, 44, 0, 2, -2, 7, -1, 3212, 471, 0, -2, 11, 1, 1, 10, 0, 0, 43, 0, 2, -3, 2, -1, 3295, 471, 0, -3,
			0, 0, 1, 10, 0, 0, 44, 0, 5, 8, 0, -2, 9, 1, 0, 0, 44, 1, 1, 50, 4, -2, 4, -3, 0, 0, 43, 1, 1, 40, 0, 0,
			44, 1, 1, 10, 0, 0, 1, 1, -1 },
		// 脚本6
		{ 0, 0, 44, 1, 2, -2, 24, -1, 164, 487, 0, -2, 13, 0, 1, 10, 5, 9, 0, -2, 14, 1, 1, 30, 4, -2, 1, 10, 0,
			0, 1, 1, -1 },
		// 脚本7
		{ 0, 0, 44, 0, 2, -2, 2, -1, 524, 424, 0, -2, 0, 1, 1, 10, 12, 20, 21, -2, 0, 14, -2, 1, 10, 0, -2, 1, 1,
			0, 0, 43, 0, 1, 10, 0, -2, 0, 1, 0, 0, 44, 0, 5, 10, 1, 10, 2, -3, 24, -1, 445, 420, 0, -3, 14, 1, 12,
			10, 21, -3, 0, 14, -3, 1, 10, 0, -3, 12, 1, 5, 11, 0, -2, 2, 1, 12, 10, 21, -2, 0, 14, -2, 1, 10, 0, -2,
			3, 1, 1, 10, 0, -3, 5, 1, 1, 10, 4, -2, 4, -3, 12, 10, 21, 0, 4095, 14, 0, 0, 0, 43, 0, 1, 20, 0, 0, 44,
			1, 5, 12, 1, 10, 0, 0, 1, 1, -1 },
	};

	/**
	 * 处理节点的创建事件
	 * 根据节点的代码初始化对象的状态和行为
	 * 此方法在节点创建时被调用，负责设置节点的初始属性和行为
	 */
	public final void onCreate()
	{
		// 检查全局状态保护符，确保节点在正确的游戏状态下被创建
		if( ( stateGuard0 ) != ( SplashCanvas.decodedKeys[ 0 ] ) ) {
			// On a guard mismatch the node is left without any setup.
			return;
		}

		// Resets flags, movement switches, counters and the link before the code-specific setup
		// below. lives stays 0 unless a case sets it.
		flags = (0);
		collisionFlags = (0);
		slidable = ( absolute = ( collidable = ( clipped = ( autoStep = ( false ) ) ) ) );
		subState = (  stateTimer = ( actionFlags = ( behaviorFlags = ( lives = 0 ) ) ) );
		nextAction = -1;
		linkedActor = (null  );

		// Stays -1 for most codes, and dispatchState ignores -1. Only the player (1) and a warped
		// code 16 node (8) get a start state here.
		int newState = -1;

		switch (this.code) {
			case 0:   // 玩家
				// Enemy logic throughout reads this single reference, and the camera follows it.
				player = this;
				TileMap.cameraTarget = ( this );
				slidable = ( collidable = ( absolute = ( autoStep = ( true ) ) ) );
				scriptPos = 0;
				lives = 10;
				waitFrames = (0);
				// A checkpoint recorded in handleCollisions places the new player on that node's
				// position. A negative warpTarget keeps the spawn point.
				if( warpTarget >= 0 )
				{
					WidgetNode node = getOrCreate( warpTarget );
					setPositionPixels( node.xPos, node.yPos, true );
				}
				stateMap = idleActions;
				behaviorData = idleBehaviors;
				newState = 1;
				break;
			case 1:
				lives = 10;
				scriptPos = 0;
				absolute = ( slidable = ( true ) );
				// 196608 is 0x30000, that is S_MOVING plus S_PROBE: this actor can be struck and
				// also hurts the player by blocking.
				behaviorFlags = 196608;
				stateMap = runActions;
				behaviorData = runBehaviors;
				break;
			case 2:
				stateMap = deathActions;
				behaviorData = deathBehaviors;
				break;
			// Falls through to the shared crouch setup with S_PROBE added.
			case 13:
				behaviorFlags |= S_PROBE;
			case 4:
			case 8:
			case 10:
			case 12:
			case 15:
			case 16:
				stateMap = crouchActions;
				behaviorData = crouchBehaviors;
				// Code 15 starts in subState 4. A code 16 node whose index equals warpTarget goes
				// to state 8 and skips the scan.
				if( this.code == 15 )
				{
					subState = 4;
				}else if( this.code == 16 && warpTarget == this.index ){
					newState = 8;break;
				}
				// 查找与当前子状态和种类匹配的行为条目
				for( int j = 0; j < behaviorData.length; j += 5 )
				{
					// The first row whose subState and sequence equal the node's current values is
					// applied with no flags. Because both already match, applyBehavior only loads
					// nextAction, actionFlags and flags and does not restart the sequence. With no
					// match nothing is applied.
					if( behaviorData[ j ] == subState && behaviorData[ j + 1 ] == kind )
					{
						applyBehavior( j, 0 );
						break;
					}
				}
				break;
			case 6:
				// Plain assignment here, so no earlier bits survive for code 6.
				behaviorFlags = S_PROBE;
				this.hitCount = (0);
				this.stateMap = jumpActions;
				this.behaviorData = jumpBehaviors;
				break;
			case 7:
				lives = 3;
				slidable = ( absolute = ( true ) );
				behaviorFlags |= S_PROBE;
				stateMap = climbActions;
				this.behaviorData = climbBehaviors;
				break;
			case 9:
				behaviorFlags |= S_MOVING;
				break;
			case 19:
				lives = 14;
				behaviorFlags |= S_PROBE;
				stateMap = fallActions;
				behaviorData = fallBehaviors;
				break;
			case 20:
				lives = 2;
				behaviorFlags |= S_PROBE;
			case 21:
				stateMap = swimActions;
				behaviorData = swimBehaviors;
				// Code 21 falls through to here too, but starts in subState 5 with absolute and
				// sliding movement.
				if( this.code == 21 )
				{
					this.subState = 0x05;
					slidable = ( absolute = ( true ) );
				}
				break;
			case 22:
				stateMap = fallActions;
				this.behaviorData = fallBehaviors;
				this.subState = 8;
				break;
			case 23:
				stateMap = hitActions;
				this.behaviorData = hitBehaviors;
				subState = 4;
				break;
			case 24:
				stateMap = hitActions;
				this.behaviorData = hitBehaviors;
				// Kind 8, the copy a code 23/24 owner creates in its subState 2, starts in
				// subState 3. Other kinds get 20 lives, S_PROBE and sliding.
				if ( this.kind == 8 )
				{
					this.subState = 3;
				}
				else
				{
					this.lives = 20;
					this.scriptPos = 0;
					this.behaviorFlags |= S_PROBE;
					slidable = ( true );
				}
				break;
			case 25:  // 脚本控制节点，负责执行预设的动画和行为序列
				// A flagged script node is put to sleep after a checkpoint warp. Otherwise it
				// starts running at once instead of waiting for the player in subState 0.
				if (isFlagged()) {
					if (warpTarget >= 0) {
						sleep(false);
						break;
					}
					subState = 1;
					scriptRunning = true;
				}
				// kind selects the script row, and scriptPos 0 is its first opcode.
				behaviorData = scriptTables[kind];
				scriptPos = 0;
				visible = false;
				break;
			default:
				// Codes without a case get no tables and only have needsLayout cleared.
				needsLayout = false;
				break;
		}
		// Applies the chosen start state; -1 does nothing.
		dispatchState( newState );
	}

	/**
	 * 准备帧的处理。
	 *
	 * 这个方法根据游戏节点的代码（code）执行相应的逻辑，处理不同种类的游戏元素的状态变化。
	 * 它考虑了游戏状态、用户输入和游戏逻辑，以更新游戏节点的行为。
	 */
	public final void prepareFrame()
	{
		// 检查游戏状态保护
		if( ( stateGuard3 ) != ( SplashCanvas.decodedKeys[ 3 ] ) ) {
			// On a guard mismatch the whole frame is skipped, including the timer updates at the
			// end.
			return;
		}

		// 初始化下一个状态为-1，表示无特定状态
		this.nextState = -1;

		// 根据游戏节点的代码执行不同的逻辑
		switch( this.code )
		{
			case 0:  // 玩家
			{
				// left: 向背对方向输入, right: 向面朝方向输入
				boolean left   = false ;
				boolean right = false ;
				boolean up    = false ;
				boolean jump  = false ;
				boolean down  = false ;

				// While a script runs the player is driven only by it, so every input stays false.
				if( scriptRunning )
				{
					// 脚本运行时忽略玩家输入
					left  = false;
					right = false;
					up  = false;
					down = false;
					jump = false;
				}
				else
				{
					// 检查玩家输入
					if( GameCanvas.isKeyDown( 32770 ) )
					{
						// left and right are relative to facing. With key 32770 held and mirrored
						// false, left becomes true and right false; mirrored swaps them.
						right = ( left = !mirrored )==false;
					}
					else if( GameCanvas.isKeyDown( 32771 ) )
					{
						right = ( left = mirrored)==false;
					}
					else
					{
						right = ( left = false );
					}
					down = GameCanvas.isKeyDown( 32769 );
					up = GameCanvas.isKeyDown( 32768 );
					// consumeKey clears the press, so one press gives one jump.
					jump = GameCanvas.consumeKey( 32772 );
					if( !left && !right && !down && !up && !jump )
					{
						// The pointer is read only when no key produced input. It is converted to
						// world coordinates by adding the camera position.
						if( GameCanvas.isKeyDown( 63 ) )
						{
							int locationX = ( GameCanvas.pointerX ) + (TileMap.cameraX);
							int locationY = ( GameCanvas.pointerY ) + (TileMap.cameraY);
							if( Geometry.rectContainsPoint( player.boundsA, locationX, locationY ) )
							{
								// 点击角色本身视为跳跃
								jump = true;
							}
							else
							{
								// 移动和瞄准
								left = !( right = ( locationX > player.xPos ) ^ mirrored );

								// A pointer below yPos counts as down. It counts as up only when
								// it is more than 30 pixels above the top edge: with top 100 it
								// needs a y under 70.
								if( ( locationY > player.yPos ) )
								{
									down = true;
								}
								else if( ( locationY < ( ( player.boundsA[ 1 ] ) - ( 30 ) ) ) )
								{
									up = true;
								}
							}
						}
					}
				}
				// 已处理的子状态跳出此块，其余子状态执行通用的输入转换
				inputHandled:
				{
					// Only subState 0 and subState 22 without a jump reach the shared transitions
					// after the switch.
					switch (subState) {
						case 0:
							break;
						case 1:
							if (!right) {
								nextState = 1;
							}
							// A ladder contact overrides the earlier request. faceTowards receives
							// targetX shifted left by 4.
							if ((collisionFlags & MS_LADDER) != 0) {
								faceTowards(targetX << 4);
								nextState = 7;
							} else if (jump) {
								nextState = 25;
							}
							break inputHandled;
						case 2:
							// Requires a horizontal speed above 1, so a slow brush does not catch
							// the ladder.
							if ((collisionFlags & MS_LADDER) != 0 && Math.abs(velocityX) > 1) {
								faceTowards(targetX << 4);
								nextState = 7;
							}
							// 0x410 tests the 0x400 and MS_SOLID bits; either one ends subState 2
							// with state 1.
							if ((collisionFlags & 0x410) != 0) {
								nextState = 1;
							} else if (jump) {
								nextState = 3;
							} else if (left) {
								setFacing(!mirrored, 12);
							} else if (right) {
								// Each frame adds 1 toward the facing direction and clamps to ±8:
								// velocityX 8 plus 1 stays 8.
								int vx = velocityX + (mirrored ? -1 : 1);
								if (vx > 8) {
									vx = 8;
								} else if (vx < -8) {
									vx = -8;
								}
								setVelocityX(vx);
							}
							break inputHandled;
						case 3:
							// MS_SOLID ends this state. Otherwise the attack box is tested every
							// frame.
							if ((collisionFlags & MS_SOLID) != 0) {
								nextState = 10;
							} else {
								attackTargets();
							}
							break inputHandled;
						case 4:
							// The one-pixel nudge moves the bounds off the grab point before the
							// next state.
							if (down) {
								setPositionPixels(xPos, yPos + 1, false);
								nextState = 5;
							} else if (up) {
								setPositionPixels(xPos, yPos - 1, false);
								// handleCollisions sets stateTimer to 0 for a stomp grab and to
								// -16777215 otherwise, just before state 4. Unless that state's
								// action zeroes it, the sign here separates state 6 from state 15.
								nextState = (stateTimer > 0) ? 6 : 15;
							} else if (left) {
								mirrored = !mirrored;
								nextState = 2;
							}
							break inputHandled;
						case 5:
							if (finished) {
								// When the sequence ends, the position becomes the horizontal
								// center and bottom edge of boundsA.
								setPositionPixels((boundsA[WL_BOUNDS_B] + boundsA[0]) >> 1, boundsA[3], false);
							}
							break inputHandled;
						case 6:
							if (!up && !left) {
								// Without input the player may stay only while on a ladder bit,
								// off solid ground, for at most 50 frames. Otherwise it goes to
								// state 8.
								if ((collisionFlags & MS_LADDER) != 0 && (collisionFlags & MS_SOLID) == 0
										&& stateTimer <= 50) {
									break inputHandled;
								}
								nextState = 8;
								break inputHandled;
							}
							mirrored = !mirrored;
							nextState = 2;
							break inputHandled;
						case 7:
							if ((collisionFlags & MS_SOLID) != 0 && velocityY > 0) {
								nextState = 1;
							} else if ((collisionFlags & 8) != 0) {
								nextState = 10;
							}
							break inputHandled;
						case 8:
							if (up) {
								// Inputs are latched as bits of stateTimer instead of acted on
								// now. Keys 49 and 51 latch different bits depending on facing.
								stateTimer |= BHF_SLEEP;
							}
							if (down) {
								stateTimer |= BHF_TURN_RIGHT;
							}
							if (left) {
								stateTimer |= BHF_TURN_LEFT;
							}
							if (GameCanvas.consumeKey(49)) {
								if (!mirrored) {
									stateTimer |= BHF_TURN_LEFT;
								} else {
									stateTimer |= BHF_SLEEP;
								}
							} else if (GameCanvas.consumeKey(51)) {
								if (mirrored) {
									stateTimer |= BHF_TURN_LEFT;
								} else {
									stateTimer |= BHF_SLEEP;
								}
							}
							// stateTimer >> 24 yields 1, 2 or 4 from the latched bits, and this is
							// masked by boundsB[2] - xPos. A request counts only if its bit is
							// also set in that difference; two surviving bits give 3, 5 or 6 and
							// match nothing. Example: difference 6 with only BHF_SLEEP latched
							// gives 4.
							switch ((boundsB[2] - xPos) & (stateTimer >> 24)) {
								case 1:
									linkedActor = null;
									setPositionPixels(xPos, boundsA[3] + 20, false);
									nextState = 5;
									break;
								case 2:
									setFacing(!mirrored, 12);
									stateTimer = 0;
									GameCanvas.clearKeys();
									break;
								case 4:
									// Needs linkedActor set. The player is placed at the linked
									// actor's boundsB edge on its facing side.
									setPositionPixels(linkedActor.boundsB[mirrored ? 0 : WL_BOUNDS_B], yPos, false);
									linkedActor = null;
									nextState = 35;
									break;
								default:
									break;
							}
							break inputHandled;
						case 9:
							if (stateTimer <= 1) {
								// -16777215 keeps stateTimer negative for a very long time, so
								// resolveNext branch 0 keeps choosing 14.
								stateTimer = -16777215;
							}
							if (left) {
								setFacing(!mirrored, 12);
							}
							if (!left && !right) {
								break inputHandled;
							}
							// Any horizontal input sets the timer to 10.
							stateTimer = PROXIMITY_THRESHOLD;
							break inputHandled;
						case 10:
							// Staying needs forward input and no 0x8 wall bit. Leaving sends the
							// linked actor state 3 and drops the link, so linkedActor must be set.
							if (right && (collisionFlags & 8) == 0) {
								break inputHandled;
							}
							nextState = 1;
							linkedActor.dispatchState(3);
							linkedActor = null;
							break inputHandled;
						case 11:
							// Dropping off happens on down, or once the top edge is below the
							// linked actor's bottom. Up flips facing and steps 10 pixels away in
							// the new direction.
							if (down || boundsA[1] > linkedActor.boundsA[3]) {
								if (down) {
									mirrored = !mirrored;
								}
								nextState = 36;
								linkedActor = null;
							} else if (up) {
								mirrored = !mirrored;
								setPositionPixels(xPos + (mirrored ? -PROXIMITY_THRESHOLD : PROXIMITY_THRESHOLD), yPos, false);
								nextState = 2;
								linkedActor = null;
							}
							break inputHandled;
						case 12:
							if (left) {
								turnAround();
							} else if (right) {
								nextState = 20;
							}
							if (up) {
								// Up moves 10 pixels up into state 34 and down moves 1 pixel into
								// state 5. Both release linkedActor.
								setPositionPixels(xPos, yPos - PROXIMITY_THRESHOLD, false);
								nextState = 34;
								linkedActor = null;
							} else if (down) {
								setPositionPixels(xPos, yPos + 1, false);
								nextState = 5;
								linkedActor = null;
							} else if (jump) {
								nextState = 26;
							}
							break inputHandled;
						case 13:
							if (left) {
								turnAround();
							}
							if (up) {
								nextState = 21;
							} else if (down) {
								nextState = 22;
							} else if (jump) {
								nextState = 38;
							} else if (left || right) {
								// Sideways input moves the player to the linked actor's edge on
								// its facing side and releases it.
								setPositionPixels(mirrored ? linkedActor.boundsA[0] : linkedActor.boundsA[2],
										yPos, false);
								nextState = 35;
								linkedActor = null;
							}
							break inputHandled;
						case 14:
							// On leaving the linked actor's x span the player steps up a pixel,
							// saves frameIndex in prevOp and marks hitCount 14. handleCollisions
							// uses the marker to restore that frame on a kind 2 grab, then resets
							// hitCount to -1.
							if (xPos > linkedActor.boundsA[2] || xPos < linkedActor.boundsA[0]) {
								setPositionPixels(xPos, yPos - 1, false);
								prevOp = frameIndex;
								hitCount = 14;
								nextState = 5;
								linkedActor = null;
							} else if (!right) {
								nextState = 18;
							}
							break inputHandled;
						case 15:
							// While rising, the top edge may not pass above the linked actor's
							// top. Falling past its bottom drops off.
							if (velocityY < 0) {
								if (boundsA[1] < linkedActor.boundsA[1]) {
									setPositionPixels(xPos, yPos - boundsA[1] + linkedActor.boundsA[1], false);
								}
								if (!up) {
									nextState = 19;
								}
							} else if (boundsA[1] > linkedActor.boundsA[3]) {
								setPositionPixels(xPos, yPos + 1, false);
								nextState = 5;
								linkedActor = null;
							} else if (!down) {
								nextState = 19;
							}
							break inputHandled;
						case 16:
							// Leaving the span or pressing down dismounts. oldTop is saved because
							// dispatchState(10) may change boundsA; it keeps the top edge 5 pixels
							// above where it was.
							if (xPos > linkedActor.boundsA[2] || xPos < linkedActor.boundsA[0] || down) {
								short oldTop = boundsA[1];
								dispatchState(10);
								setVelocityY(velocityY + 3);
								if (down) {
									setVelocityX(mirrored ? -2 : 2);
								} else {
									setPositionPixels(xPos, yPos - boundsA[1] + oldTop - 5, false);
								}
								linkedActor = null;
							} else if (up) {
								nextState = 2;
								setPositionPixels(xPos, yPos - 10, false);
								linkedActor = null;
							} else {
								// Otherwise vertical speed follows the linked bounds' slope:
								// |velocityX| times height over width, e.g. 6 * 20 / 40 = 3. The
								// linked bounds need a nonzero width.
								setVelocityY(Math.abs(velocityX)
										* (linkedActor.boundsA[3] - linkedActor.boundsA[1])
										/ (linkedActor.boundsA[2] - linkedActor.boundsA[0]));
							}
							break inputHandled;
						case 18:
							// Each hit adds 1000 to stateTimer. Each finished sequence advances
							// scriptPos, the step read by subState 22.
							if (attackTargets()) {
								stateTimer += 1000;
							}
							if (finished) {
								scriptPos++;
							}
							break inputHandled;
						case 19:
							attackTargets();
							break inputHandled;
						case 20:
							if (right) {
								GameCanvas.consumeKey(mirrored ? 32770 : 32771);
								nextState = 28;
							} else if (left) {
								turnAround();
							}
							if (up) {
								setVelocityY(-10);
								resolveMovement();
								if ((collisionFlags & MS_SOLID) == 0) {
									GameCanvas.consumeKey(32768);
									nextState = 1;
								} else {
									setVelocityY(0);
								}
							}
							break inputHandled;
						case 21:
							if ((collisionFlags & MS_LADDER) != 0) {
								faceTowards(targetX << 4);
								nextState = 7;
							}
							break inputHandled;
						case 22:
							if (jump) {
								// Picks state 29, 30 or 31 from scriptPos: 1 gives 29, 2 gives 30,
								// 3 gives 31 and 4 wraps to 29. scriptPos 0 gives (-1) % 3 = -1 in
								// Java, and so state 28.
								nextState = 29 + ((scriptPos - 1) % 3);
								break inputHandled;
							}
							// For the first 10 frames with no key held the combo step survives.
							// After that, or with any key held, scriptPos and subState reset to 0
							// before the shared transitions.
							if (stateTimer <= 10 && !GameCanvas.isAnyKeyHeld()) {
								break;
							}
							scriptPos = (subState = 0);
							break;
						case 23:
							// The state ends when the countdown runs out or down is released.
							if (--waitFrames <= 0 || !down) {
								nextState = 1;
							}
							break inputHandled;
						case 25:
							if (stateTimer > 60) {
								nextState = 40;
							} else if (kind == 38 && jump && ++scriptPos > 6) {
								nextState = 40;
							}
							break inputHandled;
						case 26:
							// Ends the level with -2 once the sequence finishes.
							if (finished) {
								Game.stopSound();
								TileMap.endLevel(-2);
							}
							break inputHandled;
						default:
							break inputHandled;
					}
					// Later assignments win here, so up or jump replaces a move request, and jump
					// applies only without up.
					if (right) {
						nextState = 0;
					} else if (left) {
						turnAround();
					}
					if (up) {
						nextState = 2;
					} else if (jump) {
						nextState = 25;
					}
				}
				// Consuming the key stops a held up from retriggering these states on the next
				// frame.
				if (up) {
					switch (nextState) {
						case 2:
						case 6:
						case 15:
							GameCanvas.consumeKey(32768);
							break;
						default:
							break;
					}
				}
				if (down && nextState == 5) {
					GameCanvas.consumeKey(32769);
				}
				// Outside subState 23 a negative waitFrames moves one step toward 0 per frame.
				if (subState != 23 && waitFrames < 0) {
					waitFrames++;
				}
				// Read by script opcode 21 through its 4095 marker.
				cameraOffsetY = ((subState == 8 ? 60 : 30) - GameCanvas.centerY);
				break;
			}
			case 1:
				// Cases that reach the end of this block fall into the extraData check, which
				// wakes the actor facing the player. Only subStates 0 and 5 get there.
				overlapHandled:
				{
					switch (subState) {
						case 0:
							break;
						case 1:
							// extraData serves as the detection area. Once the player leaves it,
							// state 1 is requested again.
							if (!Geometry.rectsOverlap(extraData, player.boundsA)) {
								nextState = 1;
								break overlapHandled;
							}
							if (!isFacing(player.xPos)) {
								turnAround();
							}
							// boundsB is the attack area here and in the other enemy branches.
							if (Geometry.rectsOverlap(boundsB, player.boundsA)) {
								nextState = 3;
							}
							break overlapHandled;
						case 2:
							// 处理与玩家的碰撞
							if (Geometry.rectsOverlap(boundsB, player.boundsA)) {
								player.handleHit(this);
							}
							break overlapHandled;
						case 5:
						{
							// 移动到目标位置
							int targetX = getAttr(2);
							// This local targetX hides the field. Within 4 pixels the actor stops,
							// takes its facing from getAttr(65792) and enters state 2.
							faceTowards(targetX);
							if (Math.abs(xPos - targetX) < 4) {
								mirrored = getAttr(65792) != 0;
								nextState = 2;
							}
							break;
						}
						case 6:
							// Only kind 3 reaches state 8, and only after its sequence finishes
							// while overlapping the player.
							if (finished && kind == 3 && Geometry.rectsOverlap(boundsA, player.boundsA)) {
								nextState = 8;
							}
							break overlapHandled;
						default:
							break overlapHandled;
					}
					// 检查与玩家的范围重叠
					if (Geometry.rectsOverlap(extraData, player.boundsA)) {
						// Also reached from subState 0 and 5, so an idle or walking actor reacts
						// to the player entering the area.
						faceTowards(player.xPos);
						nextState = 0;
					}
				}
				break;
			case 4:
			case 10:
			case 13:
			case 15:
				switch( subState )
				{
					case 1:
						// Carries the linked actor at the boundsB corner every frame. State 12 is
						// sent to it when this sequence ends.
						linkedActor.setPositionPixels( boundsB[ 0 ], boundsB[ 1 ], true );
						if( finished )
						{
							linkedActor.dispatchState( 12 );
						}
						break;
					case 3:
						if( Geometry.rectsIntersect( boundsB, player.boundsA ) )
						{
							player.handleHit( this );
						}
						break;
					case 4:
						// Triggers only when the player has no vertical speed, is within 20 pixels
						// and overlaps. The player is then held in state 1 while this node plays
						// state 6 and ends the level.
						if( player.velocityY == 0 && Math.abs( xPos - player.xPos ) < 20 && Geometry.rectsIntersect( boundsA, player.boundsA ) )
						{
							player.dispatchState( 1 );
							player.needsLayout = false;
							nextState = 6;
						}
						break;
					case 6:
						if( finished )
						{
							TileMap.endLevel( -1 );
						}
						break;
					case 7:
						// At stateTimer 0 five spawns are loaded into scriptPos. After each spawn
						// stateTimer becomes 1 and is incremented at the frame's end, so it reads
						// 10 again nine frames later. At the next 10 with no spawns left the node
						// sleeps.
						if( stateTimer == 0 )
						{
							scriptPos = 5;
							activate();
						}
						if( stateTimer == 10 )
						{
							if( scriptPos > 0 )
							{
								// Each spawn creates code 12 kind 10 at the top of boundsB and
								// raises counters[0].
								create( 12, 10, xPos, boundsB[ 1 ] );
								Game.startSound( 1, 1 );
								counters[ 0 ]++;
								scriptPos--;
								stateTimer = 1;
							}
							else
							{
								sleep( false );
							}
						}
						break;
					default:
						break;
				}
				break;
			case 6:
				switch( subState )
				{
					case 0:
						// Waits until the player enters extraData, then wakes and chases.
						if( Geometry.rectsOverlap( player.boundsA, extraData ) )
						{
							activate();
							startChase();
						}
						break;
					case 1:
						// Disappears when out of view, unlinked and after a landed hit (hitCount
						// 1).
						if( !TileMap.overlapsView( boundsA, 0 ) && linkedActor == null && hitCount == 1 )
						{
							setEnabled( false );
							break;
						}
						faceTowards( player.xPos );
						// Within 40 pixels of the player it attacks (state 1) and clears the hit
						// marker.
						if( Geometry.distance( xPos - player.xPos, yPos - player.yPos ) < 40 )
						{
							nextState = 1;
							hitCount = 0;
							break;
						}
						// Re-aims every fourth frame, when the low two bits of stateTimer are
						// zero.
						if( ( stateTimer & 3 ) == 0 )
						{
							steerToPlayer();
						}
						break;
					case 2:
						// hitCount 1 records a landed attack. When the sequence ends, a hit goes
						// to state 2 and a miss resumes the chase.
						if( Geometry.rectsOverlap( boundsB, player.boundsA ) )
						{
							player.handleHit( this );
							hitCount = 1;
						}
						if( finished )
						{
							if( hitCount == 1 )
							{
								nextState = 2;
							}
							else
							{
								startChase();
							}
						}
						break;
					case 3:
						if( finished )
						{
							startChase();
						}
						break;
					case 5:
						if( collisionFlags != 0 )
						{
							dispatchState( 4 );
						}
						break;
					default:
						break;
				}
				break;
			case 7:
				switch( subState )
				{
					case 0:
						// Standing still for more than 30 frames returns to state 0. The 0x8 wall
						// bit, or leaving the extraData x range in the direction of travel, gives
						// state 1.
						if( velocityX == 0 )
						{
							if( stateTimer > 30 )
							{
								nextState = 0;
							}
						}
						else if( ( collisionFlags & 8 ) != 0 || xPos > extraData[ 2 ] && velocityX > 0 || xPos < extraData[ 0 ] && velocityX < 0 )
						{
							nextState = 1;
						}
						// Facing the player while the player is inside the area overrides this
						// with state 2.
						if( isFacing( player.xPos ) && Geometry.rectsOverlap( player.boundsA, extraData ) )
						{
							nextState = 2;
						}
						break;
					case 1:
						// Inside the x range it turns to the player if needed, or hits on boundsB
						// contact. Outside it goes back to state 0.
						if( xPos <= extraData[ 2 ] && xPos >= extraData[ 0 ] )
						{
							if( !isFacing( player.xPos ) )
							{
								mirrored = !mirrored;
								nextState = 1;
								break;
							}
							if( Geometry.rectsOverlap( boundsB, player.boundsA ) )
							{
								nextState = 3;
								player.handleHit( this );
							}
							break;
						}
						nextState = 0;
						break;
					default:
						break;
				}
				break;
			case 19:
			case 22:
				switch( subState )
				{
					case 0:
						// Standing still for more than 30 frames gives state 10.
						if( velocityX == 0 )
						{
							if( stateTimer > 30 )
							{
								nextState = 10;
							}
						}
						else if( xPos > extraData[ 2 ] - 80 && velocityX > 0 )
						{
							// Turning starts 80 pixels before either edge of the area, in the
							// direction of travel.
							nextState = 11;
						}
						else if( xPos < extraData[ 0 ] + 80 && velocityX < 0 )
						{
							nextState = 11;
						}
						if( Geometry.rectContains( extraData, player.boundsA ) )
						{
							// Once the player is fully inside the area, the player's clip and the
							// camera bounds are locked to it. Case 5 below releases both.
							player.setClip( extraData[ 0 ], extraData[ 1 ], extraData[ 2 ], extraData[ 3 ] );
							TileMap.setCameraBounds( extraData[ 0 ], 0, extraData[ 2 ], 16777215, 0 );
							faceTowards( player.xPos );
							nextState = 0;
						}
						break;
					case 2:
						// Checked in order: the player leaving the area, contact with boundsB, a
						// distance over 100, then turning back after 8 frames.
						if( !Geometry.rectsOverlap( player.boundsA, extraData ) )
						{
							nextState = 11;
							break;
						}
						if( Geometry.rectsOverlap( boundsB, player.boundsA ) )
						{
							nextState = 3;
							break;
						}
						if( Math.abs( xPos - player.xPos ) > 100 )
						{
							nextState = 0;
							break;
						}
						if( !isFacing( player.xPos ) && stateTimer > 8 )
						{
							stateTimer = 0;
							turnAround();
						}
						break;
					case 3:
						if( kind != 2 )
						{
							// While the player stays in subState 25 and stateTimer is at most 80,
							// the player is hit whenever stateTimer is a multiple of 16 (0, 16,
							// 32, 48, 64, 80). Otherwise state 8 follows.
							if( player.subState == 25 && stateTimer <= 80 )
							{
								if( ( stateTimer & 0xf ) == 0 )
								{
									player.handleHit( this );
								}
							}
							else
							{
								nextState = 8;
							}
						}
						break;
					case 4:
						// Exactly 9 remaining lives switch to state 9.
						if( lives == 9 )
						{
							nextState = 9;
						}
						break;
					case 5:
						if( finished )
						{
							player.setClip( 0, 0, 0, 0 );
							TileMap.resetCamera();
						}
						break;
					case 7:
						if( !Geometry.rectsOverlap( player.boundsA, extraData ) )
						{
							faceTowards( getAttr( 2 ) );
							nextState = 11;
							break;
						}
						// A player in subState 25 restarts this state.
						if( player.subState == 25 )
						{
							nextState = 7;
							break;
						}
						// An offset between boundsB[0] and xPos is the cue to fire. The shot is
						// code 22, aimed at a point 20 pixels above the player's yPos at the
						// shot's own velocityX speed.
						if( boundsB[ 0 ] - xPos != 0 && isFacing( player.xPos ) )
						{
							// 发射飞行物并瞄准玩家
							linkedActor = ( GameActor )create( 22, -1, 0, 0 );
							linkedActor.setFacing( mirrored, 15 );
							linkedActor.setPositionPixels( boundsB[ 0 ], boundsB[ 1 ], true );
							linkedActor.applyVelocity( linkedActor.velocityX, Geometry.atan2Angle( player.xPos - linkedActor.xPos, player.yPos - 20 - linkedActor.yPos, true ) );
							linkedActor.hitCount = 0;
							linkedActor = null;
						}
						break;
					case 8:
						// The shot sleeps only with hitCount 1, which this case sets on its first
						// pass. So a shot is not discarded on the frame it appears out of view.
						if( !TileMap.overlapsView( boundsA, 0 ) && hitCount == 1 )
						{
							sleep( false );
							break;
						}
						hitCount = 1;
						if( Geometry.rectsOverlap( boundsB, player.boundsA ) )
						{
							player.handleHit( this );
							sleep( false );
						}
						break;
					default:
						break;
				}
				break;
			case 20:
			case 21:
				switch( subState )
				{
					case 0:
						// Starts attacking when in view, facing the player and more than 50 pixels
						// away. Touching hurts the player in either case.
						if( TileMap.overlapsView( boundsA, 0 ) && isFacing( player.xPos ) && Math.abs( player.xPos - xPos ) > 50 )
						{
							nextState = 0;
						}
						if( Geometry.rectsOverlap( boundsA, player.boundsA ) )
						{
							player.handleHit( this );
						}
						break;
					case 1:
						if( boundsB[ 0 ] - xPos != 0 )
						{
							// 抛出飞行物，按重力计算初速度使其落到玩家位置
							linkedActor = ( GameActor )create( 21, -1, 0, 0 );
							linkedActor.setPositionPixels( boundsB[ 0 ], boundsB[ 1 ], false );
							linkedActor.setFacing( mirrored, 15 );
							// Offsets are scaled by 256 for the fixed-point setters; hitCount and
							// prevOp serve only as scratch here. Horizontal speed covers the
							// offset in 13 frames: 130 pixels gives 33280 / 13 = 2560.
							hitCount = player.xPos - linkedActor.xPos << 8;
							prevOp = player.yPos - linkedActor.yPos << 8;
							linkedActor.setVelocityXFixed( hitCount / 13 );
							// Solves dy = 13 * vy + 169 * dyFixed / 2 for vy, where 169 is 13
							// squared. With dyFixed as a constant per-frame change of vertical
							// speed, the throw meets the vertical offset in the same 13 frames.
							linkedActor.setVelocityYFixed( ( prevOp - ( 169 * linkedActor.dyFixed >> 1 ) ) / 13 );
							linkedActor = null;
						}
						if( Geometry.rectsOverlap( boundsA, player.boundsA ) )
						{
							player.handleHit( this );
						}
						break;
					case 5:
						// The shot sleeps once out of view. Touching the player or any collision
						// sends it to state 5 with sliding switched off.
						if( !TileMap.overlapsView( boundsA, 0 ) )
						{
							sleep( false );
							break;
						}
						if( Geometry.rectsOverlap( boundsB, player.boundsA ) )
						{
							player.handleHit( this );
							nextState = 5;
							slidable = false;
							break;
						}
						if( collisionFlags != 0 )
						{
							nextState = 5;
							collisionFlags = 0;
							slidable = false;
						}
						break;
					default:
						break;
				}
				break;
			case 23:
			case 24:
				switch( subState )
				{
					case 0:
						// Engages only when the player is inside extraData and within 50 pixels.
						// Both clips and the camera bounds are then locked to the area until
						// subState 15 releases them.
						if( !(Geometry.rectsOverlap( extraData, player.boundsA )) || Math.abs( this. xPos - player.xPos ) >= ( 50 ) )
						{
							break;
						}
						setClip( extraData[ 0 ], extraData[ 1 ], extraData[ 2 ], extraData[ 3 ] );
						player.setClip( extraData[ 0 ], extraData[ 1 ], extraData[ 2 ], extraData[ 3 ] );
						TileMap.setCameraBounds( extraData[ 0 ], 0, extraData[ 2 ], 16777215, 0 );
						if( !visible )
						{
							visible = true;
						}
						faceTowards( player.xPos );
						nextState = 0;
						break;

					case 1:
						// For kind 1, each finished sequence is counted in scriptPos: the fifth
						// gives state 3, the seventh gives state 5 and restarts the count, and the
						// rest give state 2.
						if( finished && kind == 1 )
						{
							faceTowards( player.xPos );
							scriptPos ++;
							if( scriptPos == 5 )
							{
								nextState = 3;
							}
							else if( scriptPos == 7 )
							{
								this.nextState = 5;
								this.scriptPos = ( 0 );
							}
							else
							{
								this.nextState = 2;
							}
						}
						break;
					case 2:
						// On entry a code 24 kind 8 copy is created and teleported onto the
						// player. absolute is set only around the teleport call.
						if( stateTimer == 0 )
						{
							GameActor spawned = ( GameActor )create( 24, 8, ( 0 ), 0 );
							spawned.absolute = ( true );
							spawned.slidable = ( true );
							spawned.teleport( player.xPos, player.yPos, 0, 500, null );
							spawned.absolute = ( false );
							// The link back to this node lets the copy's subState 3 send state 10
							// here when it finishes.
							spawned.linkedActor = ( this );
						}
						if( finished && kind == 2 )
						{
							this.setSequence( 3, 15 );
						}
						break;
					case 3:
						if( kind == 9 )
						{
							if( Geometry.rectsOverlap( boundsB, player.boundsA ) )
							{
								player.handleHit( this );
							}
							if( finished )
							{
								linkedActor.dispatchState( 10 );
								sleep( false );
							}
						}
						else if( stateTimer > 15 )
						{
							setSequence( 9, 15 );
						}
						break;
					case 4:
					{
						if( Geometry.rectsOverlap( boundsA, player.boundsA ) )
						{
							player.handleHit( this );
							sleep( false );
						}
						if( !TileMap.overlapsView( this.boundsA, 0 ) && ( this.xPos - TileMap.cameraX > 0 ) != this.mirrored )
						{
							sleep( false );
						}
						break;
					}
					case 6:
						if( stateTimer == 15 )
						{
							// hitCount 2 counts the two followers. Each follower's counted hit
							// decrements it, and the one reaching 0 sends this node state 11.
							hitCount = ( 2 );
							GameActor follower = ( (GameActor)this.create( 6, 0, this.xPos + 50, this.yPos + 20 ) );
							follower.startChase();
							follower.linkedActor = ( this );
							follower = ( (GameActor)this.create( 6, 0, this.xPos - 50, this.yPos + 20 ) );
							follower.startChase();
							follower.linkedActor = ( this );
						}
						break;
					case 8:
						if( finished )
						{
							// Reappears 110 pixels on the side away from the player's screen half:
							// a player left of the screen center gets it 110 pixels to its right.
							int offsetX = ( player.xPos - TileMap.cameraX - GameCanvas.centerX ) < 0 ? 110 : -110;
							absolute = ( true );
							teleport( offsetX + player.xPos, player.yPos, 0, 300, null );
							absolute = ( false );
							faceTowards( player.xPos );
							hitCount = ( 0 );
						}
						break;
					case 10:
						// Creates a code 23 kind 11 object at boundsB on every frame where the
						// attack point differs from xPos.
						if( boundsB[ 0 ] != this.xPos )
						{
							GameActor bomb = ( GameActor )create( 23, 11, this.boundsB[ 0 ], this.boundsB[ 1 ] );
							bomb.setFacing( mirrored, 15 );
						}
						if( finished )
						{
							faceTowards( player.xPos );
							// Kind 10 goes to state 7 when a sequence ends after more than 80
							// frames.
							if( stateTimer > 80 && kind == 10 )
							{
								nextState = 7;
							}
						}
						break;
					case 12:
						if( finished )
						{
							// Recenters horizontally on the screen, at the y from getAttr(3).
							this.setPositionPixels( TileMap.cameraX + GameCanvas.centerX, getAttr( 3 ), false );
						}
						break;
					case 15:
						if( finished )
						{
							player.setClip( 0, 0, 0, 0 );
							TileMap.resetCamera();
						}
						break;
					default:
						break;
				}
			break;
			case 25:  // 脚本控制节点
			{
				// 等待玩家进入触发区域后启动脚本
				if( subState == 0 )
				{
					// The script starts only when the player overlaps extraData and is in subState
					// 0 or 1.
					if( !Geometry.rectsOverlap( this.extraData, player.boundsA )
							|| player.subState != 0 && player.subState != 1 )
					{
						break;
					}
					subState = 1;
					// -1 makes a leading wait opcode reset stateTimer.
					prevOp = -1;
					scriptRunning = true;
					activate();
				}
				// 执行循环，处理脚本指令
				boolean running = true;
				// pos is the length of the current instruction, opcode plus operands. It is added
				// to scriptPos when the instruction completes.
				int pos = 1;
				while( running )
				{
					boolean advance = true;
					// An instruction that sets advance false is retried next frame from the same
					// scriptPos. Opcodes 5 and 20 complete but end this frame's run, and -1 ends
					// the script.
					switch( behaviorData[ scriptPos ] )
					{
						case -1:  // 脚本结束
							sleep( false );
							scriptRunning = false;
							advance = false;
							break;
						case 0:  // 执行指定节点的状态请求
						{
							// Operands are the node index, the state and the facing. A facing
							// operand of 0 gives setFacing(true, 0).
							GameActor actor = (GameActor)getOrCreate( behaviorData[ scriptPos + 1 ] );
							if( actor != null )
							{
								actor.setFacing( behaviorData[ scriptPos + 3 ] == 0, 0 );
								actor.dispatchState( behaviorData[ scriptPos + 2 ] );
							}
							pos = 4;
							break;
						}
						case 1:  // 延时等待
							// The timer resets only when the previous opcode differs. So "1, 50"
							// holds until stateTimer reaches 50 frames, and two waits in a row
							// share one timer.
							if( prevOp != 1 )
							{
								stateTimer = 0;
							}
							if( stateTimer < behaviorData[ scriptPos + 1 ] )
							{
								advance = false;
							}
							pos = 2;
							break;
						case 2:  // 创建对象
						{
							// Operands are index, code, kind, x and y. The new node takes the
							// index so later opcodes reach it through getOrCreate.
							GameActor actor1 = (GameActor)create( behaviorData[ scriptPos + 2 ], behaviorData[ scriptPos + 3 ], behaviorData[ scriptPos + 4 ], behaviorData[ scriptPos + 5 ] );
							actor1.index = behaviorData[ scriptPos + 1 ];
							pos = 6;
							break;
						}
						case 3:  // 设置指定节点的位置
						{
							GameActor actor2 = (GameActor)getOrCreate( behaviorData[ scriptPos + 1 ] );
							if( actor2 != null )
							{
								actor2.setPositionPixels( behaviorData[ scriptPos + 2 ], behaviorData[ scriptPos + 3 ], true );
							}
							pos = 4;
							break;
						}
						case 4:  // 释放指定对象
						{
							GameActor actor3 = (GameActor)getOrCreate( behaviorData[ scriptPos + 1 ] );
							if( actor3 != null )
							{
								actor3.sleep( false );
							}
							pos = 2;
							break;
						}
						case 5:  // 显示对话框
							// Opens the dialog named by the operand with this node as owner, then
							// stops for this frame.
							Game.openDialog( behaviorData[ scriptPos + 1 ], this );
							running = false;
							pos = 2;
							break;
						case 10:  // 移动指定节点到指定横坐标
						{
							GameActor actor4 = (GameActor)getOrCreate( behaviorData[ scriptPos + 1 ] );
							if( actor4 != null )
							{
								// Completes once the node is within one frame of movement of the
								// target x, snapping there with state 44. A stopped node first
								// faces the target and gets state 43, and the opcode repeats.
								// Example: xPos 100, target 160 gives setFacing(false, 0).
								if( Math.abs( actor4.xPos - behaviorData[ scriptPos + 2 ] ) <= Math.abs( actor4.velocityX ) )
								{
									actor4.setPositionPixels( behaviorData[ scriptPos + 2 ], actor4.yPos, true );
									actor4.dispatchState( 44 );
								}
								else
								{
									if( actor4.velocityX == 0 )
									{
										actor4.setFacing( actor4.xPos > behaviorData[ scriptPos + 2 ], 0 );
										actor4.dispatchState( 43 );
									}
									advance = false;
								}
							}
							pos = 3;
							break;
						}
						case 12:  // 停止跟踪并设置摄像机计时
							// Detaches the camera and loads the pan duration and timer used by the
							// following camera opcodes.
							TileMap.cameraTarget = ( null );
							TileMap.panDuration = ( behaviorData[ scriptPos + 1 ] );
							TileMap.panTimer = ( behaviorData[ scriptPos + 1 ] );
							pos = 2;
							break;
						case 13:  // 设置摄像机位置
							// Repeats until TileMap.panTimer reaches 0.
							TileMap.updateCamera( behaviorData[ scriptPos + 1 ], behaviorData[ scriptPos + 2 ] );
							if( TileMap.panTimer > 0 )
							{
								advance = false;
							}
							pos = 3;
							break;
						case 14:  // 设置摄像机跟踪节点
							TileMap.cameraTarget = (GameActor)getOrCreate( behaviorData[ scriptPos + 1 ] );
							pos = 2;
							break;
						case 19:
							TileMap.endLevel( behaviorData[ scriptPos + 1 ] );
							pos = 2;
							break;
						case 20:  // 暂停脚本
							running = false;
							pos = 3;
							break;
						case 21:  // 摄像机跟踪到节点
						{
							GameActor actor9 = (GameActor)getOrCreate( behaviorData[ scriptPos + 1 ] );
							if( actor9 != null )
							{
								// 4095 means use the player's current cameraOffsetY. The camera
								// follows the node only while panning and is detached afterwards.
								scriptCameraOffsetY = behaviorData[ scriptPos + 2 ] == 4095 ? cameraOffsetY : (int) behaviorData[ scriptPos + 2 ];
								TileMap.cameraTarget = ( actor9 );
								if( TileMap.panTimer > 0 )
								{
									advance = false;
								}
								else
								{
									TileMap.cameraTarget = ( null );
								}
							}
							pos = 3;
							break;
						}
						case 23:  // 设置指定节点可见
						{
							GameActor target = ( GameActor )getOrCreate( this.behaviorData[ scriptPos + 1 ] );
							if( target != null )
							{
								// A positive operand shows the node; 0 or a negative operand hides
								// it.
								target.visible = ( this.behaviorData[ scriptPos + 2 ] > 0 );
							}
							pos = 3;
							break;
						}
						default:
							break;
					}
					// Stored even when the instruction repeats, which is how opcode 1 tells a
					// fresh wait from a continuing one.
					prevOp = ( behaviorData[ scriptPos ] );
					if( advance )
					{
						scriptPos += pos;
						continue;
					}
					running = false;
				}
			}
			break;
			default:
				break;
		}
		// Both counters move once per frame for every code.
		stateTimer++;
		invulnTimer--;
		// A request from this frame wins and returns, so nextAction waits for a frame without one.
		if( this.nextState != -1 )
		{
			dispatchState( this.nextState );
			return;
		}
		if( this.nextAction != -1 && finished )
		{
			// Negative actions go straight to applyAction even though they carry the MS_HITTER
			// bit. Other actions with the bit are resolved as branches.
			if( ( this.nextAction & MS_HITTER ) == 0 || this.nextAction < 0 ) {
				applyAction( this.nextAction );
				return;
			}
			dispatchState( resolveNext( this.nextAction & ~MS_HITTER ) );
		}
	}

	/**
	 * 根据状态更新对象的动作。
	 * @param state 更新后的状态索引。
	 */
	private void dispatchState(int state) {
		// 检查状态保护
		if( ( stateGuard6 ) != ( SplashCanvas.decodedKeys[ 6 ] ) ) {
			return;
		}
		// 如果状态索引为-1，则不执行任何动作
		if (state == -1) {
			return;
		}
		// 获取对应状态的动作标识
		short action;
		// An action with MS_HITTER is a branch: its remaining bits select a resolveNext case, and
		// the result is dispatched again. resolveNext returns -1 for unknown branches, which ends
		// the chain. Example: 0x1001 gives branch 1, so state 2 while lives remain, else 5.
		if (((action = this.stateMap[state]) & MS_HITTER) != 0) {
			dispatchState(resolveNext(action & ~MS_HITTER));
		} else {
			applyAction(action);
		}
	}

	/**
	 * 将指定的动作应用到对象上。
	 *
	 * @param action 动作标识，负数表示特定动作，非负数表示动作索引和标志。
	 */
	private void applyAction(int action) {
		// 检查状态保护
		if( ( stateGuard5 ) != ( SplashCanvas.decodedKeys[ 5 ] ) ) {
			return;
		}
		// Negative actions are direct commands, and values other than -2 to -5 do nothing. Others
		// address a row: 0x2003 gives offset 15 in behaviorData with flags 0x2000 (BHA_WAIT).
		if (action < 0) {
			switch (action) {
				case -5:
					sleep( true );
					break;
				case -4:
					sleep( false );
					break;
				case -3:
					setEnabled( true );
					break;
				case -2:
					setEnabled( false );
					break;
				default:
					break;
			}
		} else {
			// 从动作索引和标志提取具体的命令并执行
			applyBehavior( ( action & 0xff ) * 5, action & 0xff00 );
		}
	}

	/**
	 * 初始化节点
	 *
	 * @param offset 节点数据的起始偏移量
	 * @param flags  动作标志，用于设置节点行为
	 */
	private void applyBehavior( int offset, int flags )
	{
		// 游戏状态检查
		if( ( stateGuard3 ) != ( SplashCanvas.decodedKeys[ 3 ] ) )
		{
			return;
		}

		// 是否要反转朝向
		boolean toggleFacing = ( flags & BHA_TURN_LEFT ) != 0;
		// 获取新的子状态
		int ns = behaviorData[ offset ] & 0xff;
		// 获取新的节点类型
		int nk = behaviorData[ offset + 1 ];
		// 获取后续动作
		nextAction = behaviorData[ offset + 2 ];
		// 当前行为标志
		this.flags = behaviorData[ offset + 4 ];
		// 行为附加标志
		actionFlags = behaviorData[ offset + 3 ];
		// 子状态或类型变化，或者强制重新请求时切换状态
		if( ns != subState || nk != kind || ( flags & 0x400 ) != 0 )
		{
			// The sequence restarts only when the row's subState (low byte of field 0) or sequence
			// differs from the current one, or flag 0x400 forces it. Otherwise only turnAround and
			// the copied fields take effect.
			if( toggleFacing )
			{
				mirrored = !mirrored;
			}
			subState = ( ns );
			// BHA_CHAIN1 selects 12 instead of 15 as the second argument.
			setSequence( nk, ( flags & BHA_CHAIN1 ) == 0 ? 15 : 12 );
		}
		else if( toggleFacing)
		{
			turnAround();
		}
		if( ( flags & BHA_WAIT ) != 0 )
		{
			// BHA_WAIT zeroes stateTimer, so timed checks in prepareFrame count from this action.
			stateTimer = 0;
		}
	}
	/**
	 * 解析分支状态的索引。
	 *
	 * @param branch 分支编号。
	 * @return 返回解析后的状态索引，未知分支返回-1。
	 */
	private int resolveNext(int branch)
	{
		// 游戏状态检查
		if( ( stateGuard0 ) != ( SplashCanvas.decodedKeys[ 0 ] ) )
		{
			// On a guard mismatch it returns 0, not -1, so dispatchState goes on to state 0.
			return 0;
		}
		int nextState = -1;
		switch( branch )
		{
			case 0:
				// Branch 0 gives 13 while stateTimer is positive, else 14. Branch 1 gives 2 while
				// lives remain, else 5.
				nextState = ( stateTimer > 0 ) ? 13 : 14;
				break;
			case 1:
				nextState = lives > 0 ? 2 : 5;
				break;
			default:
				break;
		}
		return nextState;
	}

	/**
	 * 计算指定坐标处的图块碰撞标志。
	 *
	 * @param x 横坐标
	 * @param y 纵坐标
	 * @return 返回指定坐标处的图块碰撞标志，如果坐标处无有效图块，则返回0。
	 */
	public final int tileFlags(int x, int y)
	{
		// 检查游戏状态保护
		if( ( stateGuard6 ) != ( SplashCanvas.decodedKeys[ 6 ] ) ) {
			return 0;
		}
		int flag;
		// Reads layer 0. Every nonzero case includes MS_SOLID and all but tile 7 add 0x8; e.g.
		// tile 3 gives 0x80 | 0x10 | 0x8 = 0x98.
		switch (TileMap.tileAt(0, x, y)) {
			case 1:
				flag = MS_LADDER | MS_SOLID | 0x8;
				break;
			case 2:
				flag = PROBE_FAR | MS_SOLID | 0x8;
				break;
			case 3:
				flag = MS_STOMP | MS_SOLID | 0x8;
				break;
			case 7:
				flag = MS_SOLID;
				break;
			case 10:
				flag = MS_SOLID | 0x8;
				break;
			case 11:
				flag = MS_HITTER | MS_SOLID | 0x8;
				break;
			case 14:
				flag = PROBE_NEAR | MS_SOLID | 0x8;
				break;
			default:
				// 默认情况返回0，无碰撞
				flag = 0;
				break;
		}
		return flag;
	}

	/**
	 * 处理节点的命中测试
	 *
	 * @param hitX 碰撞点的x坐标
	 * @param hitY 碰撞点的y坐标
	 * @param side 碰撞图块标志
	 * @param tile 碰撞的类型
	 * @param mskFlags 已累积的碰撞掩码标志
	 * @return 返回处理后的碰撞掩码标志
	 */
	public final int hitTest( int hitX, int hitY, int side, int tile, int mskFlags )
	{
		if( ( stateGuard2 ) != ( SplashCanvas.decodedKeys[ 2 ] ) )
		{
			return 0;
		}
		// Results build up across calls through mskFlags. side carries tile flags, and tile is the
		// contact bit being tested.
		int m = mskFlags | tile;
		switch( tile )
		{
			// For a 0x8 contact a stomp point always replaces the stored target. A hitter point is
			// taken only if no stomp has been seen, and a ladder point only if neither has.
			case 0x8:
				if( ( side & ( MS_HITTER | MS_LADDER | MS_STOMP ) ) != 0 )
				{
					if( ( side & MS_STOMP ) != 0 )
					{
						m |= MS_STOMP;
						targetX = hitX;
						targetY = hitY;
						break;
					}
					if( ( mskFlags & MS_STOMP ) == 0 )
					{
						if( ( side & MS_HITTER ) != 0 )
						{
							// 保留最高的命中点
							if( ( mskFlags & MS_HITTER ) != 0 && hitY >= targetY )
							{
								// Keeps the highest hitter point. With one stored at y 40, a new
								// one at 30 replaces it and one at 50 is ignored.
								break;
							}
							m |= MS_HITTER;
							targetX = hitX;
							targetY = hitY;
							break;
						}
						if( ( mskFlags & MS_HITTER ) == 0 && ( side & MS_LADDER ) != 0 )
						{
							m |= MS_LADDER;
							targetX = hitX;
							targetY = hitY;
						}
					}
				}
				break;
			case 0x10:
				// The first solid contact copies its PROBE bits, and later solid contacts clear
				// any PROBE bit they do not share. So a bit survives only if every solid contact
				// carries it: one foot on tile 2 and one on tile 10 drops PROBE_FAR.
				if( ( mskFlags & MS_SOLID ) == 0 )
				{
					if( ( side & PROBE_FAR ) != 0 )
					{
						m |= PROBE_FAR;
					}
					if( ( side & PROBE_NEAR ) != 0 )
					{
						m |= PROBE_NEAR;
					}
					break;
				}
				if( ( ( mskFlags & PROBE_FAR ) != 0 ) ^ ( ( side & PROBE_FAR ) != 0 ) )
				{
					m &= ~PROBE_FAR;
				}
				if( ( ( mskFlags & PROBE_NEAR ) != 0 ) ^ ( ( side & PROBE_NEAR ) != 0 ) )
				{
					m &= ~PROBE_NEAR;
				}
				break;
			default:
				break;
		}
		return m;
	}

	/**
	 * 计算游戏节点与另一个节点的碰撞标志
	 *
	 * @param other 另一个游戏节点
	 * @return 返回碰撞标志值，用以描述两个节点间的碰撞状态
	 */
	public final int collisionFlagsWith( WidgetNode other )
	{
		// 检查游戏状态保护
		if( ( stateGuard6 ) != ( SplashCanvas.decodedKeys[ 6 ] ) )
		{
			return 0;
		}
		// 忽略与关联节点的碰撞
		if( other == this.linkedActor )
		{
			// An attached actor never produces collision flags with this one.
			return 0;
		}
		// 初始化碰撞标志
		int flags = 0;
		// Only the player produces flags; every other code returns 0.
		switch( this.code )
		{
			case 0:  // 本节点是玩家角色
				switch( other.code )
				{
					case 3:
						if( other.kind == 14 )
						{
							flags = MS_COLLIDE;
						}
						break;
					case 4:
						if( other.kind == 15 )
						{
							flags = MS_COLLIDE;
						}
						break;
					case 5:
					case 12:
					case 16:
						flags = MS_COLLIDE;
						break;
					case 8:
						// Code 8 counts only while the player is not moving up.
						if( this.velocityY >= 0 )
						{
							flags = 0x400;
						}
						break;
					case 9:
						flags = 0x400 | MS_BLOCKED;
						break;
					default:
						break;
				}
				// 生命为零时去掉接触标志
				if( lives == 0 )
				{
					// A player at 0 lives triggers no contact handling.
					flags &= ~MS_COLLIDE;
				}
				break;
			default:
				break;
		}
		// 返回碰撞标志
		return flags;
	}

	/**
	 * 处理移动后的碰撞结果
	 * 玩家根据碰撞标志处理受伤、推动、攀附和拾取等逻辑
	 */
	public final void handleCollisions()
	{
		// 检查游戏状态保护符
		if( ( stateGuard7 ) != ( SplashCanvas.decodedKeys[ 7 ] ) ) {
			return;
		}

		switch( code )
		{
			case 0:  // 玩家
				// Checks run in priority order, and each handled case breaks and skips the rest:
				// moving blockers, pushing, falling, grabbing, hazard tiles, then contacts. A
				// moving blocker hurts the player, who first faces against its horizontal
				// velocity.
				if( ( collisionFlags & MS_BLOCKED ) != 0 && ( ( ( GameActor )blockerX ).behaviorFlags & S_MOVING ) != 0 )
				{
					mirrored = ( velocityX < 0 );
					handleHit( ( GameActor )blockerX );
					break;
				}
				if( ( collisionFlags & 0x400 ) != 0 && ( ( ( GameActor )blockerY ).behaviorFlags & S_MOVING ) != 0 )
				{
					mirrored = ( velocityX < 0 );
					handleHit( ( GameActor )blockerY );
					break;
				}
				if( ( collisionFlags & PROBE_TURN ) != 0 && ( subState == 1 || subState == 10 ) )
				{
					// 推动阻挡物体
					if( subState == 1 )
					{
						// From subState 1 the player first applies its own move and enters state
						// 16.
						shiftPosition( deltaX, 0, false );
						dispatchState( 16 );
					}
					GameActor actor = (( GameActor )blockerX);
					linkedActor = ( actor );
					if( actor.subState != 2 )
					{
						actor.setFacing( mirrored, 0 );
						actor.dispatchState( 2 );
					}
					// The pushed actor tries the player's velocity through its own movement, and
					// its achieved deltaX becomes the player's. A block that moves 2 of 4 pixels
					// holds the player to 2.
					actor.setVelocityX( velocityX );
					actor.resolveMovement();
					actor.shiftPosition( actor.deltaX, 0, true );
					actor.setVelocityX( 0 );
					deltaX = ( actor.deltaX );
					actor.deltaX = ( 0 );
					collisionFlags = ( 0 );
					break;
				}
				if( ( collisionFlags & MS_FALL ) != 0 )
				{
					if( subState == 25 )
					{
						break;
					}
					// Only large drops of at least 4096 count.
					if( deltaY >= 4096 )
					{
						dispatchState( 5 );
						deltaX = ( deltaY = ( 0 ) );
					}
				}
				if( ( collisionFlags & SOLID_COLLISION_FLAG ) != 0 && ( subState == 2 || subState == 6 ) )
				{
					// Grab check for subState 2 or 6 when a stomp or hitter point was recorded.
					int pX = targetX << 4;
					int pY = targetY << 4;
					// 本帧越过抓取点的高度时攀附
					if( ( boundsA[ 1 ] + deltaY - pY ) * ( boundsA[ 1 ] - pY ) <= 0 )
					{
						// The product of the top edge's distance to the grab height, before and
						// after this move, is at most 0 when the edge crosses or touches it. Top
						// 100, deltaY 8 and grab 104 give 4 * -4 = -16.
						this.stateTimer = ( collisionFlags & MS_STOMP ) != 0 ? 0 : -16777215;
						dispatchState( 4 );
						faceTowards( pX );
						if( mirrored )
						{
							pX += 16;
						}
						// Aligns the facing-side edge of boundsA with the grab x (16 further when
						// mirrored) and the top edge with the grab y.
						setPositionPixels( xPos - boundsA[ mirrored ? 0 : WL_BOUNDS_B ] + pX, yPos - boundsA[ 1 ] + pY, false );
						deltaX = ( deltaY = ( 0 ) );
						break;
					}
				}
				if( (collisionFlags & PROBE_FAR) != 0 )
				{
					player.handleHit( null );
					break;
				}
				if( ( collisionFlags & PROBE_NEAR ) != 0 )
				{
					// The counted hit then drops lives to 0, and handleHit picks state 42.
					player.lives = 1;
					player.handleHit( null );
					break;
				}
				if( (collisionFlags & MS_COLLIDE) != 0 )
				{
					int oX = xPos;
					short oY = this.boundsA[ 1 ];
					// Movement is applied first so the overlap tests use the new bounds. oX and oY
					// keep the old x and top edge for the crossing tests.
					this.shiftPosition( deltaX, deltaY, true );
					this.deltaX = 0;
					this.deltaY = 0;
					for( int j = 0; j < contactCount; j++ )
					{
						GameActor actor2 = (GameActor)contacts[ j ];
						if( Geometry.rectsOverlap( this.boundsA, actor2.boundsA ) )
						{
							switch( actor2.code )
							{
								case 3:
									this.setPositionPixels( actor2.xPos, actor2.yPos, false );
									this.dispatchState( 9 );
									this.linkedActor = actor2;
									GameCanvas.clearKeys();
									break;
								case 4:
									this.setPositionPixels( actor2.boundsB[ 0 ], actor2.boundsB[ 1 ], false );
									this.dispatchState( 11 );
									actor2.dispatchState( 0 );
									actor2.linkedActor = ( this );
									GameCanvas.clearKeys();
									break;
								case 5:
									switch( actor2.kind )
									{
										case 2:
											// Kind 2 is grabbed when the top edge is within
											// |velocityY| of crossing the object's top and xPos
											// lies inside its x span.
											if( this.subState != 12 && this.subState != 19
													&& ( this.boundsA[ 1 ] - actor2.boundsA[ 1 ] ) * ( this.boundsA[ 1 ] + ( this.velocityY < 0 ? -this.velocityY : this.velocityY ) - actor2.boundsA[ 1 ] ) <= 0
													&& this.xPos <= actor2.boundsA[ 2 ] && this.xPos >= actor2.boundsA[ 0 ] )
											{
												this.dispatchState( 20 );
												// Restores the frame saved by subState 14.
												if( this.hitCount == 14 )
												{
													this.frameIndex = ( this.prevOp );
												}
												this.setPositionPixels( this.xPos, this.yPos - this.boundsA[ 1 ] + actor2.boundsA[ 1 ], false );
												this.linkedActor = ( actor2 );
												GameCanvas.consumeKey( 32768 );
												GameCanvas.consumeKey( 32769 );
											}
											break;
										case 4:
											// Kind 4 needs the top edge within its vertical span,
											// and either subState 15 or xPos crossing its center x
											// since last frame.
											if( this.subState != 13 && this.subState != 19
													&& this.boundsA[ 1 ] >= actor2.boundsA[ 1 ] && this.boundsA[ 1 ] <= actor2.boundsA[ 3 ]
													&& ( this.subState == 15 || ( this.xPos - actor2.xPos ) * ( oX - actor2.xPos ) <= 0 ) )
											{
												this.setPositionPixels( actor2.xPos, this.yPos, false );
												this.dispatchState( this.velocityY > 0 ? 22 : 21 );
												this.linkedActor = ( actor2 );
												GameCanvas.consumeKey( 32770 );
												GameCanvas.consumeKey( 32771 );
											}
											break;
										case 8:
											// For kind 8, the path of the top edge from old to new
											// position must cross the object's diagonal, whose
											// direction follows its mirrored flag. Geometry.hitY
											// then gives the new top.
											if( this.subState != 16
													&& ( actor2.mirrored
															? Geometry.segmentIntersect( this.xPos, boundsA[ 1 ], oX, oY, actor2.boundsA[ 0 ], actor2.boundsA[ 3 ], actor2.boundsA[ 2 ], actor2.boundsA[ 1 ] )
															: Geometry.segmentIntersect( this.xPos, boundsA[ 1 ], oX, oY, actor2.boundsA[ 0 ], actor2.boundsA[ 1 ], actor2.boundsA[ 2 ], actor2.boundsA[ 3 ] ) ) )
											{
												this.mirrored = actor2.mirrored;
												this.dispatchState( 23 );
												this.linkedActor = ( actor2 );
												this.setPositionPixels( this.xPos, this.yPos - this.boundsA[ 1 ] + Geometry.hitY, true );
												GameCanvas.clearKeys();
											}
											break;
										default:
											break;
									}
									break;
								case 12:
									switch( actor2.kind )
									{
										case 0:
											// Pickups: kind 0 resets waitFrames, kind 1 refills
											// lives to 10 and kind 9 raises counters[0]. The sound
											// plays for any kind.
											this.waitFrames = 0;
											actor2.dispatchState( 9 );
											break;
										case 1:
											this.lives = 10;
											actor2.dispatchState( 9 );
											break;
										case 9:
											counters[0]++;
											actor2.dispatchState( 4 );
											break;
										default:
											break;
									}
									Game.startSound( 1, 1 );
									break;
								case 16:
									// Records the checkpoint index that onCreate reads for the
									// player's spawn, the code 16 start state and flagged script
									// nodes.
									warpTarget = ( actor2.index );
									actor2.dispatchState( 7 );
									break;
								default:
									break;
							}
						}
					}
				}
				break;
			default:
				break;
		}
		// Runs for every code and after every break above.
		hitCount = ( -1 );
	}

	/**
	 * 检测攻击框与可受击节点的碰撞，并对其造成伤害
	 *
	 * @return boolean 表示是否命中了至少一个节点
	 */
	private boolean attackTargets()
	{
		// 游戏状态保护
		if( ( stateGuard0 ) != (SplashCanvas.decodedKeys[ 0 ]) )
		{
			return false;
		}
		boolean flag = false;
		// 迭代所有节点，检查与当前节点攻击框的碰撞情况
		for( GameActor actor = (GameActor)head; actor != null; actor = (GameActor)actor.next )
		{
			// Walks the node list from head. Only S_PROBE actors whose boundsA meet this node's
			// boundsB are offered the hit, and the result is true if any of them counted it.
			if( ( actor.behaviorFlags & S_PROBE ) != 0 && Geometry.rectsIntersect( boundsB, actor.boundsA ) && actor.handleHit( this ) )
			{
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 处理受击事件
	 * 当前节点被其他节点击中时，扣减生命值并更新状态
	 *
	 * @param other 击中当前节点的节点，可以为null
	 * @return boolean 表示是否处理了受击事件
	 */
	private boolean handleHit(GameActor other )
	{
		// 保护性检查
		if( ( stateGuard0 ) != ( SplashCanvas.decodedKeys[ 0 ] ) ) {
			return false;
		}
		// 处于无敌状态或动作免疫时不处理
		if( invulnTimer > 0 || ( actionFlags & 1 )!=0 ) {
			// Refused hits return false, cost no life and leave invulnTimer unchanged.
			return false;
		}
		// 减少生命值并设置无敌时间
		lives--;
		// Lives are lowered before the switch, so every reaction below sees the new count.
		invulnTimer = INVULNERABILITY_TIMER;

		// 根据对象类型进行不同的受击处理
		switch( code )
		{
            // With a null other (hazard tiles) the facing change and the special reactions are
            // skipped.
            case 0:  // 玩家
                linkedActor = null;
                if ( other != null ) {
                    faceTowards(other.xPos);
                    if (lives > 0) {
                        // A code 22 shot gives state 39 with scriptPos reset. A code 19 hit gives
                        // state 41 except for kind 38. Both apply only while lives remain.
                        if (other.code == 22) {
                            scriptPos = 0;
                            dispatchState(39);
                            return true;
                        } else if (other.code == 19) {
                            if (kind != 38) {
                                dispatchState(41);
                            }
                            return true;
                        }
                    }
                }
                // Out of lives gives state 42 with a sound. Otherwise the player goes to 37 from
                // subState 2 or 3, else to 24.
                if (lives <= 0) {
                    dispatchState(42);
                    Game.playSound(3, 1);
                    return true;
                }
                // 根据子状态决定下一个动作
                dispatchState((subState == 2 || subState == 3) ? 37 : 24);
                return true;
            case 13:
                // Code 13 leaves the switch and takes state 5 below.
                break;
            case 20:
                dispatchState((lives == 0) ? 3 : 2);
                return true;
            case 19:
                dispatchState((lives == 0) ? 4 : 12);
                return true;
            case 7:
                // Needs a non-null other.
                faceTowards(other.xPos);
                dispatchState((lives == 0) ? 5 : 4);
                return true;
            case 6:
                // 通知发射者
                if (linkedActor != null && --linkedActor.hitCount == 0) {
                    // A follower decrements its spawner's hitCount; the one reaching 0 sends the
                    // spawner state 11.
                    linkedActor.dispatchState(11);
                }
                dispatchState(3);
                slidable = true;
                absolute = true;
                return true;

            case 1:
                if (lives == 0) {
                    dispatchState(6);
                    return true;
                }
                if (subState == 6) {
                    // A hit in subState 6 is refunded.
                    lives++;
                    dispatchState(7);
                    return true;
                }
                // 连续受击三次后转入状态5
                if (++scriptPos == 3) {
                    // Every third ordinary hit restarts the count and falls through to state 5:
                    // hits one and two give state 4, the third gives 5.
                    scriptPos = 0;
                    break;
                }
                dispatchState(4);
                return true;
            case 24:
                faceTowards(other.xPos);
                // 0 lives gives 9, the eighth counted hit gives 7, anything else gives 8.
                nextState = (lives == 0) ? 9 : ((++hitCount == 8) ? 7 : 8);
                System.out.println(lives + "," + hitCount);
                dispatchState(nextState);
                return true;
            default:
                // Other codes lose a life without changing state.
                return true;
		}
		dispatchState(5);
		return true;
	}

	/**
	 * Turns to the player, enters state 0 and stores velocityX, as it stands after that, in
	 * scriptPos as the chase speed that steerToPlayer reads. Code 6 calls it on waking, after a
	 * missed attack and when subState 3 ends.
	 */
	private void startChase()
	{
		// 朝向玩家并开始追踪
		if ((stateGuard7) != (SplashCanvas.decodedKeys[7])) {
			return;
		}
		faceTowards(player.xPos);
		dispatchState(0);
		this.scriptPos = (velocityX);
		steerToPlayer();
	}

	// 将移动方向调整到玩家身侧的位置
	private void steerToPlayer()
	{
		// 游戏状态保护
		if( ( stateGuard2 ) != (SplashCanvas.decodedKeys[ 2 ]) )
		{
			return;
		}
		// Aims 10 pixels outside the player's right edge when mirrored, or outside the left edge
		// otherwise, at the player's yPos, using the speed kept in scriptPos.
		applyVelocity( this.scriptPos, Geometry.atan2Angle( ( this.mirrored ? player.boundsA[ 2 ] + PROXIMITY_THRESHOLD : player.boundsA[ 0 ] - 10 ) - this.xPos,
				player.yPos - this.yPos, true ) );
	}

	/**
	 * 设置移动速度和方向
	 *
	 * @param speed 移动速度
	 * @param angle 角度，用于计算X轴和Y轴的速度分量
	 */
	private void applyVelocity(int speed, int angle )
	{
		// 检查状态保护
		if( ( stateGuard5 ) != ( SplashCanvas.decodedKeys[ 5 ] ) ) {
			return;
		}
		// 如果速度为负，则取其绝对值
		if( speed < 0 ) {
			// Direction comes only from the angle, so the sign of speed is dropped. speed << 8
			// scales it by 256 for the fixed-point setters, e.g. 3 becomes 768.
			speed = -speed;
		}
		// 设置水平移动速度
		this.setVelocityXFixed( Geometry.cosScaled( speed << 8, angle ) );
		// 设置垂直移动速度
		this.setVelocityYFixed( Geometry.sinScaled( speed << 8, angle ) );
	}

}
