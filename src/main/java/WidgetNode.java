/*
 * Manages a fixed pool of scene nodes, the table of placed map objects they are built from, and
 * per-frame movement with tile and node collision. Unused nodes sit on freeList; allocate moves
 * one into the active list, which initNode keeps sorted by level from head to tail, and release or
 * detach returns it. Table rows that have no node form their own chain starting at freeIndex;
 * getOrCreate takes a row off it and builds its node, and detach puts it back. applyMovement calls
 * resolveMovement, which limits the move by a clip rectangle, tiles, other nodes and ground, then
 * writes the new fixed-point position.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class WidgetNode extends Sprite {
  /**
   * Four bytes per code: [0] index into Game.entities, [1] sequence used when no table row is
   * given, [2] list level.
   */
  private static byte[] codeTable;
  /**
   * Maps pool slots to nodes, filled by register; table rows store these slot numbers.
   */
  private static WidgetNode[] nodes;
  static WidgetNode head;
  /**
   * Unused nodes, chained through the same prev and next fields as the active list.
   */
  private static WidgetNode freeList;
  private static WidgetNode tail;
  /**
   * levelHeads[l] is the node nearest head with level l, or null; insertion uses it to find where
   * a level begins.
   */
  private static WidgetNode[] levelHeads;
  private static int maxLevel;
  /**
   * Counts allocated nodes; initNode reads it after allocate has already counted the new one.
   */
  private static int activeCount;
  /* map-object table: [0]=pool index, [1]=previous free entry, [2]=next free entry,
     [3]=code and flags, [4]=sequence, [5..6]=position, [7..10]=extra data */
  private static short[][] table;
  private static int tableSize;
  /**
   * First row without a node, or -1 when every row has one.
   */
  private static int freeIndex;
  private WidgetNode prev;
  WidgetNode next;
  int index = -1;
  private int level;
  private int poolIndex;
  int code;
  int state;
  boolean visible;
  boolean needsLayout;
  boolean absolute;
  boolean clipped;
  boolean slidable;
  boolean collidable;
  boolean autoStep;
  int flags;
  /**
   * Left, top, right and bottom in pixels, laid out like boundsA so the edge indices in
   * resolveMovement pick the matching side.
   */
  private short[] clipRect = new short[4];
  /**
   * boundsA with its leading edges moved; the collision passes pull those edges back.
   */
  private short[] movedBox = new short[4];
  short[] extraData = new short[4];
  int collisionFlags;
  /**
   * The move for this frame: whole pixels inside resolveMovement, fixed point with 8 fraction bits
   * once it returns.
   */
  int deltaX;
  int deltaY;
  WidgetNode blockerX;
  WidgetNode blockerY;
  /**
   * Contacts beyond this count still set the contact bit but are not stored.
   */
  private static int maxContacts = 4;
  WidgetNode[] contacts;
  int contactCount;
  private Sprite extraInfo;

  public static void readCodeTable(DataInputStream is) throws IOException {
    // The length is an unsigned count of codes at four bytes each.
    codeTable = new byte[(is.readByte() & 0xff) << 2];
    is.readFully(codeTable);
  }

  public static void readTable(DataInputStream is) throws IOException {
    // Only elements [3..10] are read; resetTable sets [0..2] and must run before getOrCreate uses
    // the chain.
    table = new short[tableSize = is.readShort()][];
    for (int i = 0; i < tableSize; i++) {
      table[i] = new short[11];
      for (int j = 3; j < 11; j++) {
        table[i][j] = is.readShort();
      }
    }
  }

  public WidgetNode() {
    this.contacts = new WidgetNode[maxContacts];
    this.extraInfo = new Sprite();
  }

  public static void resetTable() {
    // Links every row into the chain of rows without a node, in index order, and clears their pool
    // slots; needs at least one row.
    for (int i = 0; i < tableSize; i++) {
      table[i][0] = -1;
      table[i][1] = (short) (i - 1);
      table[i][2] = (short) (i + 1);
    }
    table[tableSize - 1][2] = -1;
    freeIndex = 0;
  }

  public final int getAttr(int attr) {
    // With bit 0x10000 set, the low 16 bits mask row[3], so getAttr(0x10400) tests the bit
    // isFlagged reads; otherwise attr 0 gives row[3], 1 the sequence, 2 and 3 the position and 4
    // to 7 the extra data. Needs a table row, index >= 0.
    if ((attr & 0x10000) != 0) {
      return table[index][3] & (attr & 0xFFFF);
    }
    return table[index][attr + 3];
  }

  public static void markFlagged() {
    short next;
    // Builds a node for each row without one whose flags hold 0x400, and raises its state to 3
    // when lower.
    for (int i = freeIndex; i >= 0; i = next) {
      short[] entry;
      // The next link is taken before getOrCreate removes row i from this chain.
      next = (entry = table[i])[2];
      if ((entry[3] & 0x400) != 0) {
        WidgetNode node;
        if ((node = getOrCreate(i)).state < 3) {
          node.state = 3;
        }
      }
    }
  }

  public final boolean isFlagged() {
    if (index < 0) {
      return false;
    }
    if ((table[index][3] & 0x400) != 0) {
      return true;
    }
    return false;
  }

  public static void spawnInView() {
    short next;
    // Builds nodes for rows without one for which TileMap.overlapsView(row, 7) is true.
    for (int i = freeIndex; i >= 0; i = next) {
      short[] entry;
      next = (entry = table[i])[2];
      if (TileMap.overlapsView(table[i], 7)) {
        getOrCreate(i);
      }
    }
  }

  public static void initPool(int poolSize, int levelLimit) {
    // Sets up 40 pool slots and 10 levels and empties the active list; register must then add
    // nodes at slots below 40.
    maxLevel = 10;
    nodes = new WidgetNode[40];
    levelHeads = new WidgetNode[10];
    activeCount = 0;
    head = null;
    tail = null;
  }

  public static void register(int index, WidgetNode node) {
    // The node goes right after the current freeList head, or becomes the head when that list is
    // empty.
    nodes[index] = node;
    node.poolIndex = index;
    if (freeList == null) {
      freeList = node;
    } else {
      node.linkBefore(freeList);
    }
  }

  public static void releaseAll() {
    WidgetNode next;
    // Returns every active node except those in state 4 from createStatic; next is saved first
    // because release clears it. Unlike detach, rows keep their pool slots and chain links.
    for (WidgetNode node = head; node != null; node = next) {
      next = node.next;
      if (node.state != 4) {
        node.release();
      }
    }
  }

  private static WidgetNode allocate() {
    WidgetNode node;
    // Pops the freeList head, and with no free node left this dereferences null. unlink(false)
    // leaves head, tail and levelHeads alone, since the node is not yet on the active list.
    freeList = (node = freeList).next;
    node.unlink(false);
    activeCount++;
    return node;
  }

  private void release() {
    // Leaves the active list and goes in front of the freeList head, becoming the new head through
    // linkAfter.
    this.unlink(true);
    if (freeList != null) {
      linkAfter(freeList);
    } else {
      freeList = this;
    }
    activeCount--;
  }

  public static WidgetNode getOrCreate(int index) {
    WidgetNode node;
    // For a table row this returns its live node, or unlinks the row from the chain of rows
    // without a node, allocates, records the slot in row[0], builds the node from the row's code
    // byte and calls onCreate. Any other index, such as -1, searches the active list and returns
    // null when no node carries it.
    if (index >= 0 && index < table.length) {
      short[] entry;
      short first;
      if ((first = (entry = table[index])[0]) >= 0) {
        return nodes[first];
      }
      short prevIdx = entry[1];
      short nextIdx = entry[2];
      if (prevIdx >= 0) {
        table[prevIdx][2] = nextIdx;
      } else {
        freeIndex = nextIdx;
      }
      if (nextIdx >= 0) {
        table[nextIdx][1] = prevIdx;
      }
      node = allocate();
      entry[0] = (short) node.poolIndex;
      node.initNode(table[index][3] & 0xff, index);
      node.onCreate();
    } else {
      for (node = head; node != null && node.index != index; node = node.next) {
      }
    }
    return node;
  }

  public static WidgetNode create(int code, int sequence, int x, int y) {
    WidgetNode node;
    (node = allocate()).setPositionPixels(x, y, false);
    // initNode sets the code's default sequence, and a sequence other than -1 then replaces it.
    node.initNode(code, -1);
    if (sequence != -1) {
      node.setSequence(sequence, 15);
    }
    node.onCreate();
    return node;
  }

  public static WidgetNode createStatic(int code, int sequence, int x, int y) {
    WidgetNode node;
    (node = create(code, sequence, x, y)).state = 4;
    node.needsLayout = false;
    node.visible = false;
    return node;
  }

  public final WidgetNode detach(boolean keepIndex) {
    // The node that followed this one is saved before release clears next and returned, so a loop
    // over the active list can go on. Unless keepIndex is set, the row is pushed to the front of
    // the chain of rows without a node, so getOrCreate can build it again.
    WidgetNode nextNode = this.next;
    this.release();
    if (!keepIndex && this.index >= 0) {
      short[] entry = table[this.index];
      if (freeIndex >= 0) {
        table[freeIndex][1] = (short) this.index;
      }
      entry[0] = -1;
      entry[1] = -1;
      entry[2] = (short) freeIndex;
      freeIndex = this.index;
    }
    this.state = 0;
    return nextNode;
  }

  private void initNode(int code, int index) {
    // Assumes allocate has just run, so activeCount includes this node and a count of 1 means it
    // is the only active node.
    this.index = index;
    this.code = code;
    int offset = code << 2;
    int lvl = codeTable[offset + 2] & 0xff;
    // Levels at or above maxLevel fall back to 0.
    if (lvl >= maxLevel) {
      this.level = 0;
    } else {
      this.level = lvl;
    }
    // Keeps the active list in ascending level from head to tail. With levels 0,2,2,5, a new 2
    // goes before the first 2 and becomes levelHeads[2], a new 3 finds levels 3 and 4 empty and
    // goes before the 5, and a new 5 goes after the tail.
    if (activeCount > 1) {
      this.unlink(true);
      if (tail.level < this.level) {
        this.linkBefore(tail);
        levelHeads[this.level] = this;
      } else if (tail.level == this.level) {
        this.linkBefore(tail);
      } else {
        if (head.level >= this.level) {
          this.linkAfter(head);
        } else {
          WidgetNode candidate;
          // Without a node of this level, the first node of the nearest higher level marks the
          // insertion point.
          if ((candidate = levelHeads[this.level]) == null) {
            for (int lv = this.level + 1;
                lv < maxLevel && (candidate = levelHeads[lv]) == null; lv++) {
            }
          }
          this.linkAfter(candidate);
        }
        levelHeads[this.level] = this;
      }
    } else {
      tail = this;
      head = this;
      levelHeads[this.level] = this;
    }
    int sheetIndex = codeTable[offset] & 0xff;
    this.sheet = Game.entities[sheetIndex];
    Game.loadImage(this.sheet.imageIndex);
    // A table row supplies facing (0x100), visibility (0x800), position [5..6], sequence [4] and
    // extra data [7..10].
    if (index >= 0) {
      short[] entry = table[index];
      this.mirrored = (entry[3] & 0x100) != 0;
      this.visible = (entry[3] & 0x800) != 0;
      this.setPositionPixels(entry[5], entry[6], false);
      this.setSequence(entry[4], 15);
      System.arraycopy(table[index], 7, this.extraData, 0, 4);
    } else {
      this.mirrored = false;
      this.visible = true;
      this.setSequence(codeTable[offset + 1] & 0xff, 15);
    }
    this.needsLayout = true;
  }

  public final void activate() {
    this.state = 3;
  }

  public final void setEnabled(boolean enabled) {
    // Nodes without a row go through sleep to state 1; table nodes get state 0 with the given
    // visibility.
    if (this.index < 0) {
      this.sleep(enabled);
    } else {
      this.visible = enabled;
      this.needsLayout = false;
      this.state = 0;
    }
  }

  public final void sleep(boolean enabled) {
    this.visible = enabled;
    this.needsLayout = false;
    this.state = 1;
  }

  private void linkAfter(WidgetNode node) {
    // Puts this immediately before node, taking over head or freeList when node held that role.
    this.next = node;
    this.prev = node.prev;
    if (node.prev != null) {
      node.prev.next = this;
    }
    node.prev = this;
    if (node == head) {
      head = this;
    }
    if (node == freeList) {
      freeList = this;
    }
  }

  private void linkBefore(WidgetNode other) {
    // Puts this immediately after other, taking over tail when other was the tail.
    this.next = other.next;
    this.prev = other;
    if (other.next != null) {
      other.next.prev = this;
    }
    other.next = this;
    if (other == tail) {
      tail = this;
    }
  }

  private void unlink(boolean updateLevels) {
    // With updateLevels, head, tail and levelHeads move off this node first, and levelHeads passes
    // to the next node only if it shares the level; prev and next are cleared either way.
    if (updateLevels) {
      if (this == head) {
        head = this.next;
      }
      if (this == tail) {
        tail = this.prev;
      }
      if (levelHeads[this.level] == this) {
        levelHeads[this.level] = this.next != null
            && this.next.level == this.level ? this.next : null;
      }
    }
    if (this.prev != null) {
      this.prev.next = this.next;
    }
    if (this.next != null) {
      this.next.prev = this.prev;
    }
    this.prev = null;
    this.next = null;
  }

  public final void faceTowards(int threshold) {
    this.setFacing(this.xPos > threshold, 1039);
  }

  public final boolean isFacing(int threshold) {
    // True when mirrored matches the same xPos > threshold test that faceTowards uses.
    if (this.mirrored == this.xPos > threshold) {
      return true;
    }
    return false;
  }

  public final void applyMovement() {
    this.prepareFrame();
    // Positions carry 8 fraction bits. For absolute nodes resolveMovement returns deltas that
    // already hold the kept fraction, so they are added to the whole-pixel part: x at 10.5 px
    // (0x0A80) with velocity 0x100 gives delta 0x180 and ends at 0x0B80, 11.5 px. Other nodes just
    // add their velocity.
    if (this.absolute) {
      this.resolveMovement();
      // handleCollisions runs before the position is written, so it can still change deltaX and
      // deltaY.
      if (this.collisionFlags != 0 && this.autoStep) {
        this.handleCollisions();
      }
      this.setPositionFixed(this.deltaX + (this.xFixed & -256), this.deltaY
          + (this.yFixed & -256), true);
    } else {
      this.setPositionFixed(this.velocityXFixed + this.xFixed, this.velocityYFixed
          + this.yFixed, true);
    }
    // Velocity grows by dxFixed and dyFixed only after the move.
    this.setVelocityXFixed(this.velocityXFixed + this.dxFixed);
    this.setVelocityYFixed(this.velocityYFixed + this.dyFixed);
  }

  public final void setClip(int left, int top, int right, int bottom) {
    // Equal left and right turn clipping off.
    this.clipped = left != right;
    this.clipRect[0] = (short) left;
    this.clipRect[1] = (short) top;
    this.clipRect[2] = (short) right;
    this.clipRect[3] = (short) bottom;
  }

  public final void resolveMovement() {
    this.collisionFlags = 0;
    // A node with zero width or height gets no flags and keeps its previous deltas.
    if (this.boundsA[0] != this.boundsA[2] && this.boundsA[1] != this.boundsA[3]) {
      int sumX = (this.xFixed & 255) + this.velocityXFixed;
      int sumY = (this.yFixed & 255) + this.velocityYFixed;
      // Splits the move into whole pixels and a fraction, which is added back at the end only on
      // axes that were not blocked.
      this.deltaX = sumX >> 8;
      this.deltaY = sumY >> 8;
      int subX = sumX & 255;
      int subY = sumY & 255;
      // Flag bit 1 with no vertical move probes a full 16-pixel tile downward and records bit 1.
      if (this.deltaY == 0 && (this.flags & 1) != 0) {
        this.collisionFlags |= 1;
        this.deltaY = 16;
      }
      // Leading edges are right (2) or left (0) by x direction and bottom (3) or top (1) by y,
      // with a zero move counting as right or down; only those edges move, so movedBox spans both
      // start and end.
      int xAxis = this.deltaX >= 0 ? 2 : 0;
      int yAxis = this.deltaY >= 0 ? 3 : 1;
      System.arraycopy(this.boundsA, 0, this.movedBox, 0, 4);
      this.movedBox[xAxis] += this.deltaX;
      this.movedBox[yAxis] += this.deltaY;
      if (this.clipped) {
        int savedFlags = this.collisionFlags;
        short[] box = this.movedBox;
        int hitBits = 0;
        // An edge outside the clip rectangle is set to the clip side with the same index, adding
        // bit 2 for x and bit 4 for y.
        if (box[xAxis] < this.clipRect[0] || box[xAxis] > this.clipRect[2]) {
          box[xAxis] = this.clipRect[xAxis];
          hitBits = 2;
        }
        if (box[yAxis] < this.clipRect[1] || box[yAxis] > this.clipRect[3]) {
          box[yAxis] = this.clipRect[yAxis];
          hitBits |= 4;
        }
        this.collisionFlags = savedFlags | hitBits;
      }
      if (this.slidable) {
        int savedFlags = this.collisionFlags;
        short[] box = this.movedBox;
        short[] origBox = this.boundsA;
        short[] dirs = {
            1, 1, 0, 0
        };
        int hitBits = 0;
        int resultFlags;
        if (box[xAxis] == origBox[xAxis] && box[yAxis] == origBox[yAxis]) {
          resultFlags = 0;
        } else {
          // Tiles are 16 pixels. lo is the leading-edge pixel, hi the trailing one and cur the
          // leading pixel after the move, while step is +1 toward right or down and -1 otherwise.
          // Columns run from the trailing column when the move enters a new tile row, or else from
          // the first column ahead, up to one past the target column.
          int halfX = xAxis >> 1;
          int halfY = yAxis >> 1;
          int loX = origBox[xAxis] - halfX;
          int loY = origBox[yAxis] - halfY;
          int hiX = origBox[2 - xAxis] - 1 + halfX;
          int hiY = origBox[4 - yAxis] - 1 + halfY;
          int curX = box[xAxis] - halfX;
          int curY = box[yAxis] - halfY;
          int loTileX = loX >> 4;
          int hiTileX = hiX >> 4;
          int curTileX = curX >> 4;
          int loTileY = loY >> 4;
          int hiTileY = hiY >> 4;
          int curTileY = curY >> 4;
          int stepX = xAxis - 1;
          int stepY = yAxis - 2;
          int allowSnap = 1;
          int alongX;
          int tx = (alongX = loTileY == curTileY ? 1 : 0) != 0 ? loTileX
              + stepX : hiTileX;
          int txEnd = curTileX + stepX;
          int tyEnd = curTileY + stepY;
          while (tx != txEnd) {
            // Columns ahead of the leading edge are checked for horizontal blocking with tile bit
            // 8, and rows ahead of it for vertical blocking with bit 16.
            if (alongX == 0) {
              alongX = tx == loTileX + stepX ? 1 : 0;
            }
            int crossed = alongX == 0 ? 1 : 0;
            int ty = alongX != 0 ? hiTileY : loTileY + stepY;
            while (ty != tyEnd) {
              if (crossed == 0) {
                crossed = ty == loTileY + stepY ? 1 : 0;
              }
              int tile = this.tileFlags(tx, ty);
              // A vertical hit snaps the edge to the tile side facing the body (the tile's bottom
              // moving up, its top moving down) and caps later columns at this row. Example: a
              // bottom at 32 moving 5 down scans row 2, and a bit-16 tile there sets the bottom
              // back to 32.
              if (crossed != 0 && (tile & 16) != 0 && allowSnap != 0) {
                hitBits |= this.hitTest(tx, ty, tile, 16, hitBits);
                box[yAxis] = (short) (ty + dirs[yAxis] << 4);
                tyEnd = ty;
                break;
              } else if (alongX != 0 && (tile & 8) != 0) {
                hitBits |= this.hitTest(tx, ty, tile, 8, hitBits);
                box[xAxis] = (short) (tx + dirs[xAxis] << 4);
                txEnd = tx + stepX;
                allowSnap = 0;
              }
              ty += stepY;
            }
            tx += stepX;
          }
          resultFlags = hitBits;
        }
        this.collisionFlags = savedFlags | resultFlags;
      }
      if (this.collidable) {
        int savedFlags = this.collisionFlags;
        short[] box = this.movedBox;
        short[] origBox = this.boundsA;
        int hitBits = 0;
        this.blockerX = null;
        this.blockerY = null;
        this.contactCount = 0;
        int dxMove = box[xAxis] - origBox[xAxis];
        int dyMove = box[yAxis] - origBox[yAxis];
        // Every other non-empty active node overlapping the moved box is checked through
        // collisionFlagsWith: 1024 blocks vertically, 512 horizontally, and 2048 only records
        // contact.
        for (WidgetNode other = head; other != null; other = other.next) {
          short[] otherBounds = other.boundsA;
          if (other != this && otherBounds[0] != otherBounds[2]
              && otherBounds[1] != otherBounds[3] && Geometry.rectsOverlap(otherBounds, box)) {
            int otherFlags;
            if (((otherFlags = this.collisionFlagsWith(other)) & 1536) != 0) {
              int newDy;
              if ((otherFlags & 1024) != 0) {
                // A blocker counts only if it shortens the move in the same direction, with its
                // facing edge minus this edge between 0 and the move. Example: a bottom at 40
                // moving 6 down meets another node's top at 43, so the move shrinks to 3 and later
                // nodes must be nearer.
                if (dyMove != 0
                    && (((newDy = other.boundsA[4 - yAxis] - origBox[yAxis]) < dyMove && newDy >= 0) || (newDy > dyMove && newDy <= 0))) {
                  dyMove = newDy;
                  box[yAxis] = (short) (origBox[yAxis] + dyMove);
                  hitBits |= 1024;
                  this.blockerY = other;
                }
              }
              int newDx;
              // A node that just blocked vertically is not also used horizontally.
              if (this.blockerY != other && (otherFlags & 512) != 0) {
                if (dxMove != 0
                    && (((newDx = other.boundsA[2 - xAxis] - origBox[xAxis]) < dxMove && newDx >= 0) || (newDx > dxMove && newDx <= 0))) {
                  dxMove = newDx;
                  box[xAxis] = (short) (origBox[xAxis] + dxMove);
                  hitBits |= 512;
                  this.blockerX = other;
                  if ((otherFlags & 0x2000) != 0) {
                    hitBits |= 0x2000;
                  }
                }
              }
            } else if ((otherFlags & 2048) != 0) {
              hitBits |= 2048;
              if (this.contactCount < maxContacts) {
                this.contacts[this.contactCount++] = other;
              }
            }
          }
        }
        this.collisionFlags = savedFlags | hitBits;
      }
      // The deltas become the leading-edge shifts left after all the passes.
      this.deltaX = this.movedBox[xAxis] - this.boundsA[xAxis];
      this.deltaY = this.movedBox[yAxis] - this.boundsA[yAxis];
      // Ground snapping runs only when not moving up.
      if (this.velocityY >= 0) {
        int probeX = this.xPos + this.deltaX;
        int probeY = this.yPos + this.deltaY;
        int tileX = probeX >> 4;
        // Starts from the tile holding the pixel just above the probe point.
        int tileY = probeY - 1 >> 4;
        int landing;
        // find the ground height below the probe point, -1 if none
        findLanding: {
          int slot;
          int bits;
          // Slots 7 to 9 (mask 0x380) count as ground, and 255 means no tile.
          if (((bits = (slot = TileMap.tileAt(0, tileX, tileY)) == 255 ? 0
              : 1 << slot) & 0x380) == 0) {
            // With no ground above, only a probe exactly on a tile boundary checks the tile below
            // it.
            if ((probeY & 15) != 0) {
              landing = -1;
              break findLanding;
            }
            tileY = probeY >> 4;
            if (((bits = (slot = TileMap.tileAt(0, tileX, tileY)) == 255 ? 0
                : 1 << slot) & 0x380) == 0) {
              landing = -1;
              break findLanding;
            }
          } else if ((bits & 128) != 0) {
            // For slot 7, a ground tile directly above is used instead when present; otherwise the
            // slot 7 tile is read again.
            tileY--;
            if (((bits = (slot = TileMap.tileAt(0, tileX, tileY)) == 255 ? 0
                : 1 << slot) & 0x380) == 0) {
              tileY++;
              bits = (slot = TileMap.tileAt(0, tileX, tileY)) == 255 ? 0
                  : 1 << slot;
            }
          }
          int snapY;
          // Slots 8 and 9 give a height that varies with x. Example: slot 9, not flipped, 4 pixels
          // into the tile gives sub=12, so snapY is 6 above the tile's bottom, while slot 8 at the
          // same x gives 14 above; bit 64 or 32 records which way.
          if ((bits & 768) != 0) {
            int sub = probeX & 15;
            if (TileMap.flipTile) {
              this.collisionFlags |= 64;
            } else {
              sub = 16 - sub;
              this.collisionFlags |= 32;
            }
            snapY = (tileY + 1 << 4) - ((9 - slot << 4) + sub >> 1);
          } else {
            // Other ground snaps to the top of the tile.
            snapY = tileY << 4;
          }
          landing = snapY;
        }
        if (landing >= 0) {
          this.deltaY = landing - this.yPos;
          this.collisionFlags |= 16;
        }
      }
      this.deltaX <<= 8;
      this.deltaY <<= 8;
      // Bits 8 or 512 on x, and 16 or 1024 on y, drop the fraction, leaving a blocked edge on a
      // whole pixel.
      if ((this.collisionFlags & 520) == 0) {
        this.deltaX += subX;
      }
      if ((this.collisionFlags & 1040) == 0) {
        this.deltaY += subY;
      }
      return;
    }
  }

  /**
   * Places the node at pixel (x, y), runs resolveMovement with velocity (0, yOff) so it settles
   * against tiles, nodes and ground, writes the result and then restores the old velocity;
   * collision flags are cleared.
   */
  public final void teleport(int x, int y, int xOff, int yOff,
      WidgetNode target) {
    int savedX = this.velocityXFixed;
    int savedY = this.velocityYFixed;
    this.setPositionPixels(x, y, true);
    this.setVelocityX(0);
    this.setVelocityY(yOff);
    this.resolveMovement();
    this.deltaX += this.xFixed & -256;
    this.deltaY += this.yFixed & -256;
    this.collisionFlags = 0;
    this.setPositionFixed(this.deltaX, this.deltaY, true);
    this.setVelocityXFixed(savedX);
    this.setVelocityYFixed(savedY);
  }

  /**
   * Called after initNode each time a node is built.
   */
  public abstract void onCreate();

  /**
   * First step of applyMovement, before any movement.
   */
  public abstract void prepareFrame();

  public abstract void handleCollisions();

  /**
   * Tile flags for the slide sweep: bit 8 stops horizontal moves and bit 16 vertical ones.
   */
  public abstract int tileFlags(int tx, int ty);

  /**
   * Bits for the node pass: 1024 blocks vertically, 512 horizontally, 0x2000 is passed on with a
   * horizontal block, and 2048 records contact.
   */
  public abstract int collisionFlagsWith(WidgetNode other);

  /**
   * The result is ORed into collisionFlags when a tile in the sweep blocks, with mask 8 or 16
   * naming the axis.
   */
  public abstract int hitTest(int tx, int ty, int tile,
      int mask, int hits);
}
