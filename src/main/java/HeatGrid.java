/**
 * Keeps a 10x10 grid of heat values over a 300x170 building area and spreads added heat over time.
 * dropAt turns a drop point into per-cell amounts, in proportion to how much of each cell a 60x30
 * area covers, and stores them as pending. Each update then moves at most 8 per cell from pending
 * into the cells, capped at 32, and recomputes total. serialize and the byte-array constructor
 * write and read the cells in the same x-major order behind a tag byte of 7.
 */
public final class HeatGrid extends Building {
	
	
	public int cellWidth;
	public int cellHeight;
	
	public int total;
	
	public int[][] cells;
	
	private GameScreen owner;
	
	private int viewWidth;
	private int viewHeight;
	
	private int[] center;
	
	private int[][] pending;
	
	
	public HeatGrid(int id, GameScreen owner, int[] positionAttr) {
		
		super();
		this.index = 6;
		
		this.owner = owner; 
		
		this.cellWidth = 0;
		this.cellHeight = 0;
		
		this.viewWidth = 0;
		this.viewHeight = 0;
		
		this.pending = null;
		
		this.total = 0;
		
		this.x = positionAttr[0];
		this.y = positionAttr[1];
		
		// With integer division these give cells 30 wide and 17 tall.
		this.width = 300;
		this.height = 170;
		
		this.cells = new int[10][10]; 
		
		initLayout();
	}
	
	
	public HeatGrid(GameScreen screen, byte[] data) {
		
		super(data);
		this.owner = screen;
		
		this.cellWidth = 0;
		this.cellHeight = 0;
		
		this.viewWidth = 0;
		this.viewHeight = 0;
		
		this.pending = null;
		
		this.total = 0;
		
		// Skips the tag byte that serialize writes first.
		super.reader.readUnsignedByte();
		
		cells = new int[10][10];
		
		for(int x = 0; x < 10; x++) {
			for(int y = 0; y < 10; y++) {
				cells[x][y] = super.reader.readUnsignedByte();
			}
		}
		
		super.reader = null;
		initLayout();
	}
	
	
	private void initLayout() {
		
		viewWidth = 60;
		viewHeight = 30;
		
		center = new int[2];
		center[0] = viewWidth >> 1;
		center[1] = viewHeight >> 1;
		
		cellWidth = width / 10;
		cellHeight = height / 10;
		
		super.status = new int[10];
		super.status[0] = 7;
	}
	
	
	protected final byte[] serialize() {
		
		BinaryBuffer buffer = new BinaryBuffer(512);
		
		buffer.writeByte((byte)7);
		
		for(int x = 0; x < 10; x++) {
			for(int y = 0; y < 10; y++) {
				buffer.writeByte((byte)cells[x][y]);
			}
		}
		
		return buffer.toByteArray();
	}
	
	
	protected final void update(int timestamp) {
		
		int counter;
		
		if(pending != null) {
			
			counter = 0;
			
			for(int i = 0, n = pending.length; i < n; i++) {
				
				int count = 0;
				
				if(pending[i][2] != 0) {
					counter++;
				}
				
				// At most 8 moves per tick; a pending 20 adds 8, 8 and then 4.
				if(pending[i][2] > 8) {
					
					pending[i][2] = pending[i][2] - (count = 8);
				}
				else {
				
					count = pending[i][2];
					pending[i][2] = 0;
				}
				
				int cx = pending[i][0];
				int cy = pending[i][1];
				
				if(cx >= 0 && cx < 10 && cy >= 0 && cy < 10) {
					
					cells[cx][cy] += count;
					
					if(cells[cx][cy] > 32) {
						cells[cx][cy] = 32;
					}
				}
			}
			
			// counter is taken before draining, so the list is dropped on the pass after the last
			// amount reaches zero.
			if(counter == 0) {
				pending = null;
			}
		}
		
		total = 0;
		
		for(int y = 0; y < 10; y++) {
			for(int x = 0; x < 10; x++) {
				if(cells[x][y] != 0) {
					total += cells[x][y];
				}
			}
		}
	}
	
	
	/**
	 * Queues heat for the cells covered by a view-sized area at the given point;
	 * tick() adds it to the cells a little at a time.
	 */
	public final void dropAt(int x, int y) {
		
		int dx = x - center[0];
		int dy = y - center[1];
		
		owner.addEffect(new int[] { 3, this.x + x - 44, this.y + y - 22 });
		
		int[][] rc = new int[16][3];
		int[] dim = new int[4];
		int[] dimH = new int[4];
		
		int i, n;
		int scol, srow;
		int w, h, tx, ty, count;
		int nh;
		int bw;
		int tw, nrc;
		
		dy -= 20;
		dx -= 20;
		
		nrc = 0;
		// Division truncates toward zero, so dx from -29 to -1 still gives column 0.
		scol = dx / cellWidth;
		srow = dy / cellHeight;
		
		n = 4;
		
		for(i = 0; i < n; i++) {
			
			tx = (scol + i) * cellWidth;
			
			if(tx < (dx + viewWidth) && tx < width) {
				
				if(nrc == 0) {
					w = cellWidth - (dx - tx);
				} else {
					w = cellWidth;
				}
				
				dim[nrc++] = w;
			}
		}
		
		tw = 0;
		
		for(i = 0; i < nrc - 1; i++) {
			tw += dim[i];
		}
		
		if(nrc > 0) {
			dim[nrc - 1] = viewWidth - tw;
		}
		
		for(i = 0; i < dim.length; i++) {
			if(dim[i] > cellWidth)
				dim[i] = cellWidth;
		}
		
		nh = 0;
		n = 3;
		
		for(i = 0; i < n; i++) {
			
			ty = (srow + i) * cellHeight;
			
			if(ty < (dy + viewHeight) && ty < height) {
				
				if(nh == 0) {
					h = cellHeight - (dy - ty);
				} else {
					h = cellHeight;
				}
				
				dimH[nh++] = h;
			}
		}
		
		tw = 0;
		
		for(i = 0; i < nh - 1; i++) {
			tw += dimH[i];
		}
		
		if(nh > 0) {
			dimH[nh - 1] = viewHeight - tw;
		}
		
		for(i = 0; i < nh; i++) {
			if(dimH[i] > cellHeight)
				dimH[i] = cellHeight;
		}
		
		bw = cellWidth * cellHeight;
		count = 0;
		
		if(nh > 0) {
			
			for(ty = 0; ty < nh; ty++) {
				for(tx = 0; tx < nrc; tx++) {
					
					rc[count][0] = scol + tx;
					rc[count][1] = srow + ty;
					// The share of the cell covered, scaled to 32. With x=100, y=60: dx=50, dy=25,
					// column widths 10,30,20 and row heights 9,17,4. Cell (1,1) gets 90*32/510 =
					// 5, and the fully covered cell (2,2) gets 32.
					rc[count][2] = (dim[tx] * dimH[ty] << 5) / bw;
					
					// Only -1 entries are dropped here; any other out-of-grid cell is skipped by
					// the bounds check in update.
					if(rc[count][0] != -1 && rc[count][1] != -1) {
						count++;
					}
				}
				
			} 
		}
		
		int[][] old = rc;
		rc = new int[count][3];
		
		for(i = 0;  i < rc.length; i++) {
			
			rc[i][0] = old[i][0];
			rc[i][1] = old[i][1];
			rc[i][2] = old[i][2];
		}
		
		this.pending = rc;
	}
	
	
	protected final void activate() {
		
		// The touch point is passed relative to the grid's own origin.
		ResourceWorker worker = (ResourceWorker)owner.entities[2];
		worker.onTouch(owner.touchX - this.x, owner.touchY - this.y);
	}


	protected final int[] getStatus() {
		return super.status;
	}
}
