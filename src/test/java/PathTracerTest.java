import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The game screen's PathTracer on the level images.
public class PathTracerTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    private static PathTracer tracer() {
        return NET_Lizard.game.engine.tracer;
    }

    @Test
    public void extractPathTracesLevelZeroFromStartToFinishAtScreenSize() {
        short[][] route = tracer().extractPath(0, 0);
        // The image has no level 9 or 10 marker pixels, so the end marker stays at the centre,
        // scaled to the screen.
        assertEquals(180, PathTracer.endX);
        assertEquals(320, PathTracer.endY);
        // The cell after the start pixel (40,31) and the finish (200,291), at 360x640.
        int last = route[0].length - 1;
        assertEquals(60, route[0][0]);
        assertEquals(64, route[1][0]);
        assertEquals(300, route[0][last]);
        assertEquals(582, route[1][last]);
        // Scaling gaps are linked, so each point touches the next.
        for (int i = 1; i <= last; i++) {
            assertTrue(route[0][i] >= 0 && route[1][i] >= 0);
            assertTrue(Math.abs(route[0][i] - route[0][i - 1]) <= 1);
            assertTrue(Math.abs(route[1][i] - route[1][i - 1]) <= 1);
        }
        assertNull(tracer().path);
        assertNull(tracer().extractPath(5, 0));
    }

    @Test
    public void aStalledWaveBridgesToTheStartWhenItIsTheNearestCell() {
        // path2_0.png, 8x3: finish, three open cells, a wall pixel, the start and one open cell.
        // The wave stalls at the wall, and the nearest cell past it is the start.
        short[][] route = tracer().extractPath(2, 0);
        assertNotNull(route);
        // The wall pixel (4,1) and the finish (0,1), scaled to 12x6.
        int last = route[0].length - 1;
        assertEquals(6, route[0][0]);
        assertEquals(2, route[1][0]);
        assertEquals(0, route[0][last]);
        assertEquals(2, route[1][last]);
    }

    @Test
    public void detectMarkersScalesMarkersAndFlagsNearDuplicates() {
        assertArrayEquals(new int[][]{{60, 180, 8}, {180, 300, 3}, {300, 440, 13}}, tracer().detectMarkers(0, 0));
        // marker1_0.png holds two level-8 pixels 2 apart: the later one is flagged and not scaled.
        assertArrayEquals(new int[][]{{15, 20, 8}, {12, 11, -1}, {150, 400, 3}}, tracer().detectMarkers(1, 0));
        assertNull(tracer().detectMarkers(5, 0));
    }

    @Test
    public void distancesAndTheirInverseAndFitting() {
        short[][] straight = {{0, 1, 2, 3, 4}, {0, 0, 0, 0, 0}};
        assertArrayEquals(new short[]{0, 1, 2, 3, 4}, tracer().smoothPath(straight));
        // Flagged (negated) points count by their absolute coordinates.
        short[][] diagonal = {{0, 1, -2, 3, 4, 5}, {0, 1, -2, 3, 4, 5}};
        assertArrayEquals(new short[]{0, 1, 2, 4, 5, 7}, tracer().smoothPath(diagonal));
        assertArrayEquals(new short[]{0, 1, 1, 2}, PathTracer.invertCumulative(new short[]{0, 1, 3, 4}));
        // A side short of the source by no more than 1/32 snaps to the source size.
        assertArrayEquals(new int[]{240, 320}, PathTracer.fitDimensions(240, 320, 235, 300));
        assertArrayEquals(new int[]{600, 300}, PathTracer.fitDimensions(100, 50, 300, 300));
    }
}
