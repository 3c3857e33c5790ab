/*
 * Maps the raw row and column indices of one scan into output image coordinates. The constructor
 * derives sizes, the front-face start column and the north shift from the index bounds, the
 * analysis and the flags, and remapIndex then applies them to each point in place. Width and
 * height hold maximum indices, so the getters add one to give counts.
 */
package co.melnoria.pvz;

import co.melnoria.e57.structs.AnalyzeResult;
import co.melnoria.e57.structs.Data3D;
import co.melnoria.e57.structs.Point;

/**
 * Mapper de indices relativo al escaneo completo
 */
public class ScanIndexMapper {
	private Data3D        scanData;
	private AnalyzeResult analysis;
	private IndexFlags		flags;
	
	private int width, height, halfWidth, overlapWidth, frontStart, 
			northShift, leftOffset;
	
	public final int getWidth() {
		return width + 1;
	}
	
	public final int getHeight() {
		return height + 1;
	}
	
	
	
	public ScanIndexMapper(Data3D scanData, AnalyzeResult analysis, IndexFlags flags) {
		assert flags != null;
		this.scanData 			= scanData;
		this.analysis	 		= analysis;
		this.flags			= flags;
		
		//definiciones iniciales
		this.width        		= (int)this.scanData.getIndexBounds().getColumnMaximum();
		this.height       		= (int)this.scanData.getIndexBounds().getRowMaximum();
		// Half the column count, rounded up: a maximum column of 99 gives 50. It is also the
		// default front start.
		this.halfWidth    		= (this.width + 1) / 2;
		this.frontStart	  		= this.halfWidth;
		
		if (this.analysis != null) {
			if (this.flags.isStartOffset()) {
				// Rows cut above the top edge plus rows cut below the bottom edge. With top 10,
				// maximum row 999 and bottom 989 this is 20, leaving a maximum row of 979.
				this.leftOffset = this.analysis.getElevationTopEdge() + 
						((int)this.scanData.getIndexBounds().getRowMaximum() - this.analysis.getElevationBottomEdge());
				this.height -= this.leftOffset;
			}
			
			if (this.flags.isWrap()) {
				// Wrapping drops the primary columns of both overlaps from the width, and a valid
				// middle overlap moves the front start to its secondary begin.
				this.width -= (this.analysis.getMiddleOverlap().getPrimaryCount() + this.analysis.getEdgeOverlap().getPrimaryCount());
				
				if (this.analysis.getMiddleOverlap().isValid()) {
					this.frontStart	= (int)this.analysis.getMiddleOverlap().getSecondaryBegin();
					this.overlapWidth = this.halfWidth - this.frontStart;
				}
			}
			
			if (this.flags.isNorth() && this.analysis.getNorth().isValid()) {
				// North at or right of the front start gets a negative shift. Front start 50 and
				// north column 70 give -20, so north lands on the front start.
				if (this.analysis.getNorth().getColumnIndex() >= this.frontStart) {
					this.northShift = (int)(-1 * (this.analysis.getNorth().getColumnIndex() - this.frontStart));
				}
				else {
					// North left of the front start is shifted forward to the middle of the
					// reduced width when wrapping. Width 79 and north column 30 give +10.
					int frontFacePoint  = flags.isWrap() ? (this.width + 1) /  2 : this.frontStart;
					
					this.northShift = (int)(frontFacePoint - this.analysis.getNorth().getColumnIndex());
				}
			}
		}
	}
	
	/**
	 * Changes and returns the same point. Steps run in order: overlap flag, wrap remap, north
	 * shift, X reversal, then rows. A non-null analysis is needed whenever any flag is set.
	 */
	public final Point remapIndex(Point pt) {
		boolean overlap			= false;
		int column 				= pt.getColumnIndex();
		
		// The first pass only sets the overlap mark; the column is remapped in the second pass.
		if (this.flags.isWrap() && column >= this.frontStart) {
			if (this.analysis.getEdgeOverlap().isValid() && this.analysis.getEdgeOverlap().containsSecondary(column)) {
				overlap		= true;
			}
			else if (this.analysis.getMiddleOverlap().isValid() && this.analysis.getMiddleOverlap().containsSecondary(column)) {
				overlap		= true;
			}
		}
		
		pt.setOverlap(overlap);
		
		column		= pt.getColumnIndex();
		
		if (this.flags.isWrap() && column >= this.frontStart) {
			if (this.analysis.getEdgeOverlap().isValid() && this.analysis.getEdgeOverlap().containsSecondary(column)) {
				column = (int)(this.analysis.getEdgeOverlap().getPrimaryBegin() + (column - this.analysis.getEdgeOverlap().getSecondaryBegin()));
			}
			else if (this.analysis.getMiddleOverlap().isValid()) {
				if (this.analysis.getMiddleOverlap().containsSecondary(column)) {
					// columns between the front start and the half width keep their index
					if (this.overlapWidth <= 0 || column < this.frontStart || column > this.halfWidth) {
						column = (int)(this.analysis.getMiddleOverlap().getPrimaryBegin() + (column - this.analysis.getMiddleOverlap().getSecondaryBegin()));
					}
				}
				else {
					// Columns past the middle overlap move left by its primary count, matching the
					// width reduction in the constructor.
					column = (int)(column - this.analysis.getMiddleOverlap().getPrimaryCount());
				}
			}
		}
		
		if (this.flags.isNorth() && this.analysis.getNorth().isValid()) {
			column = column  + this.northShift;
			
			// Wraps around the column count. For example, width 99 and -3 give 97.
			if (column <0) {
				column = this.width + 1 + column;
			}
			else if (column > this.width) {
				column = column - this.width - 1;
			}
		}
		
		if (this.flags.isReverse() && this.analysis.isReverseX()) {
			// Mirrors the column across the width, so with width 99 column 0 becomes 99.
			column = this.width - column;
		}
		
		
		pt.setColumnIndex(column);
		
		int row = pt.getRowIndex();
		
		if (this.flags.isStartOffset()) {
			// Rows outside the elevation edges get the sentinel -99999 and return at once,
			// skipping row reversal.
			if (this.analysis.getElevationTopEdge() > row || row > this.analysis.getElevationBottomEdge()) {
				pt.setRowIndex(-99999);
				return pt;
			}
			else {
				row -= this.analysis.getElevationTopEdge();
			}
		}
		if (this.flags.isReverse() && this.analysis.isReverseY()) {
			row = this.height - row;
		}
		pt.setRowIndex(row);
		
		return pt;
	}
}
