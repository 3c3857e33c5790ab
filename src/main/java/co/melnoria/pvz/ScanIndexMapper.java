package co.melnoria.pvz;

import co.melnoria.e57.structs.AnalyzeResult;
import co.melnoria.e57.structs.Data3D;
import co.melnoria.e57.structs.Point;

/**
 * Mapper de indices relativo al escaneo completo
 */
public class ScanIndexMapper {
	private Data3D        scanData;
	private AnalyzeResult scanPose;
	private IndexFlags		indexes;
	
	private int width, height, halfWidth, overlapWidth, frontStart, 
			northShift, leftOffset;
	
	/**
	 * width and height hold maximum indexes, so the getters return counts. For example, a column
	 * maximum of 9 gives 10.
	 */
	public final int getWidth() {
		return width + 1;
	}
	
	public final int getHeight() {
		return height + 1;
	}
	
	
	
	public ScanIndexMapper(Data3D scanData, AnalyzeResult scanPose, IndexFlags indexes) {
		assert indexes != null;
		this.scanData 			= scanData;
		this.scanPose	 		= scanPose;
		this.indexes			= indexes;
		
		//definiciones iniciales
		this.width        		= (int)this.scanData.getIndexBounds().getColumnMaximum();
		this.height       		= (int)this.scanData.getIndexBounds().getRowMaximum();
		// Half of the column count. For example, a maximum of 9 gives (9+1)/2 = 5.
		this.halfWidth    		= (this.width + 1) / 2;
		this.frontStart	  		= this.halfWidth;
		
		if (this.scanPose != null) {
			if (this.indexes.isStartOffset()) {
				// Rows above the top edge plus rows below the bottom edge. For example, rowMax
				// 100, top 10 and bottom 90 give 20, so height becomes 80.
				this.leftOffset = this.scanPose.getElevationTopEdge() + 
						((int)this.scanData.getIndexBounds().getRowMaximum() - this.scanPose.getElevationBottomEdge());
				this.height -= this.leftOffset;
			}
			
			if (this.indexes.isWrap()) {
				// Wrapping drops both overlap lengths from the usable width.
				this.width -= (this.scanPose.getMiddleOverlap().getPrimaryCount() + this.scanPose.getEdgeOverlap().getPrimaryCount());
				
				if (this.scanPose.getMiddleOverlap().isValid()) {
					this.frontStart	= (int)this.scanPose.getMiddleOverlap().getSecondaryBegin();
					this.overlapWidth = this.halfWidth - this.frontStart;
				}
			}
			
			// Chooses a shift that moves the north column to the front start, or to the middle of
			// the wrapped width.
			if (this.indexes.isNorth() && this.scanPose.getNorth().isValid()) {
				if (this.scanPose.getNorth().getColumnIndex() >= this.frontStart) {
					this.northShift = (int)(-1 * (this.scanPose.getNorth().getColumnIndex() - this.frontStart));
				}
				else {
					int frontFacePoint  = indexes.isWrap() ? (this.width + 1) /  2 : this.frontStart;
					
					this.northShift = (int)(frontFacePoint - this.scanPose.getNorth().getColumnIndex());
				}
			}
		}
	}
	
	/**
	 * Changes and returns the same point. Steps run in order: overlap flag, wrap remap, north
	 * shift, X reversal, then rows. A non-null scanPose is needed whenever any flag is set.
	 */
	public final Point remapIndex(Point pt) {
		boolean overlap			= false;
		int pptloc 				= pt.getColumnIndex();
		
		if (this.indexes.isWrap() && pptloc >= this.frontStart) {
			if (this.scanPose.getEdgeOverlap().isValid() && this.scanPose.getEdgeOverlap().containsSecondary(pptloc)) {
				overlap		= true;
			}
			else if (this.scanPose.getMiddleOverlap().isValid() && this.scanPose.getMiddleOverlap().containsSecondary(pptloc)) {
				overlap		= true;
			}
		}
		
		pt.setOverlap(overlap);
		
		pptloc		= pt.getColumnIndex();
		
		if (this.indexes.isWrap() && pptloc >= this.frontStart) {
			if (this.scanPose.getEdgeOverlap().isValid() && this.scanPose.getEdgeOverlap().containsSecondary(pptloc)) {
				pptloc = (int)(this.scanPose.getEdgeOverlap().getPrimaryBegin() + (pptloc - this.scanPose.getEdgeOverlap().getSecondaryBegin()));
			}
			else if (this.scanPose.getMiddleOverlap().isValid()) {
				if (this.scanPose.getMiddleOverlap().containsSecondary(pptloc)) {
					// columns between the front start and the half width keep their index
					if (this.overlapWidth <= 0 || pptloc < this.frontStart || pptloc > this.halfWidth) {
						pptloc = (int)(this.scanPose.getMiddleOverlap().getPrimaryBegin() + (pptloc - this.scanPose.getMiddleOverlap().getSecondaryBegin()));
					}
				}
				else {
					pptloc = (int)(pptloc - this.scanPose.getMiddleOverlap().getPrimaryCount());
				}
			}
		}
		
		if (this.indexes.isNorth() && this.scanPose.getNorth().isValid()) {
			pptloc = pptloc  + this.northShift;
			
			// Wraps around the column count. For example, width 99 and -3 give 97.
			if (pptloc <0) {
				pptloc = this.width + 1 + pptloc;
			}
			else if (pptloc > this.width) {
				pptloc = pptloc - this.width - 1;
			}
		}
		
		if (this.indexes.isReverse() && this.scanPose.isReverseX()) {
			pptloc = this.width - pptloc;
		}
		
		
		pt.setColumnIndex(pptloc);
		
		int rptloc = pt.getRowIndex();
		
		if (this.indexes.isStartOffset()) {
			if (this.scanPose.getElevationTopEdge() > rptloc || rptloc > this.scanPose.getElevationBottomEdge()) {
				// Rows outside the elevation edges get a negative index, so the exporter skips
				// them. The column is already remapped.
				pt.setRowIndex(-99999);
				return pt;
			}
			else {
				// Rows are rebased so the top edge becomes row 0.
				rptloc -= this.scanPose.getElevationTopEdge();
			}
		}
		if (this.indexes.isReverse() && this.scanPose.isReverseY()) {
			rptloc = this.height - rptloc;
		}
		pt.setRowIndex(rptloc);
		
		return pt;
	}
}
