/*
 * Builds a textured M3G quad showing a sprite sheet image and adds it to the scene root. All
 * instances share one unit-square vertex buffer, strip index buffer and pair of render modes,
 * filled in by the first constructor call. Each instance gets its own texture, appearance and
 * mesh, scaled to the sheet's cell size and placed at the cell centre. remove detaches the mesh
 * again.
 */
package unnamed;

import Coral.Math.Float.crlV4;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SpriteQuad
{
	private SpriteSheet	sheet;
	private Image2D 	image; 
	private Texture2D	texture;

	public Mesh				mesh; 
	private Appearance		appearance;
	
	private int	  width;
	private int	  height;
	
	/**
	 * Centre of the quad: tx and ty offset by half a cell.
	 */
	public crlV4 position;
	
	private static Game game;

    /**
     * Corners of a 2x2 square around the origin; create scales it by half the cell size so it
     * becomes exactly one cell.
     */
    private static short positions[] = {-1,-1,0,    1,-1,0,    1,1,0,    -1,1,0};
    private static VertexArray 	   positionArray	  = new VertexArray(positions.length / 3, 3, 2);	
    /**
     * Maps the image's top edge (t=0) to the upper corners, so the sprite is not drawn upside
     * down.
     */
    private static short texCoordData[] = {0,1,1,1,1,0,0,0};
    private static VertexArray	texCoordArray	  = new VertexArray(texCoordData.length >> 1, 2, 2);	

    private static VertexBuffer vertexBuffer = new VertexBuffer();
    /**
     * Strip order 1,2,0,3 forms two triangles covering the square.
     */
    private static int stripIndices[]              = {1,2,0,3};
    private static int stripLengths[]              = {4};
    private static IndexBuffer stripIndexBuffer = new TriangleStripArray(stripIndices, stripLengths);
	private static CompositingMode compositingMode = new CompositingMode();
	private static PolygonMode	   polygonMode	   = new PolygonMode();

	private static byte initialized = 0; 
	
	public SpriteQuad(Game ri, GameCanvas c, SpriteSheet shet, int tx, int ty, int tz)
	{
		sheet  = shet;
		// The texture covers the whole sheet image, since the texcoords span 0 to 1.
		image  = new Image2D(Image2D.RGBA, sheet.image);
		texture = new Texture2D(image);
		
		width  = sheet.cellWidth;
		height = sheet.cellHeight;
		
		position	  = new crlV4(tx + (width>>1), ty + (height>>1),tz);
		
		/** Create Mesh **/
		if (initialized < 1) {
	    	/** Remember game object */
	    	game = ri;
	    	
	        // Only the first instance stores ri and fills the shared buffers; later instances
	        // ignore ri.
	        positionArray.set(0, positions.length / 3	,positions);
	    	texCoordArray.set(0, texCoordData.length >> 1	,texCoordData);	
	    	
	    	vertexBuffer.setPositions(positionArray,1.0f,null);
	    	vertexBuffer.setTexCoords(0,texCoordArray,1.0f,null);
	    	vertexBuffer.setDefaultColor(0xAA7F80E1);
	    	
			compositingMode.setBlending(CompositingMode.REPLACE);
			polygonMode.setCulling(PolygonMode.CULL_BACK);

	    	/** Create transform */
			new Transform();
			/** End of set up **/
			initialized = 1;
		}
		
		// create needs the shared buffers set up above, so it runs last.
		create();
	}	
	
	private void create()
	{
		/** Create appearance */
		appearance = new Appearance();
		appearance.setPolygonMode(polygonMode);
		appearance.setCompositingMode(compositingMode);
		appearance.setTexture(0,texture);

		// Scale and translation are set once here from width, height and position; later changes
		// to position do not move the mesh unless the mesh itself is updated.
		mesh = new Mesh(vertexBuffer, stripIndexBuffer, appearance);
		((Transformable)mesh).scale(width>>1,height>>1,1.0f);
		((Transformable)mesh).setTranslation(position.x,position.y,position.z);
		
		((Group)Game.sceneRoot).addChild(mesh);
	}

	/**
	 * Detaches only this mesh; the shared buffers stay for other instances.
	 */
	public final void remove()
	{
		((Group)Game.sceneRoot).removeChild(mesh);
	}
	
}
