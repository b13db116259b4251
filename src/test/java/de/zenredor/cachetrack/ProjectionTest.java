/*
 * Checks Projection's two calculations with worked numbers: the point reached along a bearing on a
 * sphere, and a point's pixel offset from a reference in 256-pixel Web Mercator tiles.
 */
package de.zenredor.cachetrack;

import static org.junit.Assert.assertEquals;

import javax.microedition.location.Coordinates;

import org.junit.Test;

/**
 * Projection's destination point and pixel offsets against known values.
 */
public class ProjectionTest {

    @Test
    public void projectsAlongTheBearingOnTheSphere() {
        // 111194.93 m is one degree of arc on a 6371 km sphere, so this step north from the origin
        // lands on latitude 1.
        Coordinates north = Projection.project(new Coordinates(0, 0, 0), 0, 111194.93);
        assertEquals(1.0, north.getLatitude(), 1e-6);
        assertEquals(0.0, north.getLongitude(), 1e-9);
        Coordinates west = Projection.project(new Coordinates(52.52, 13.405, 0), 270, 1000);
        assertEquals(52.52, west.getLatitude(), 1e-5);
        assertEquals(13.405 - 1000 / (111194.93 * Math.cos(Math.toRadians(52.52))), west.getLongitude(), 2e-6);
        Coordinates south = Projection.project(new Coordinates(-33.8, 151.2, 0), 180, 2223.9);
        assertEquals(-33.82, south.getLatitude(), 1e-5);
    }

    @Test
    public void pixelOffsetsFollowWebMercatorTiles() {
        // The arguments run longitude, latitude, then the reference's longitude and latitude, then
        // the zoom. The latitude field holds the horizontal offset and longitude the vertical one.
        // At zoom 0 the world is 256 pixels wide, so the north-east Mercator corner sits 128 right
        // and 128 up.
        GeoPoint corner = Projection.pixelOffset(180, 85.0511287798, 0, 0, 0);
        assertEquals(128, corner.latitude, 1e-9);
        assertEquals(-128, corner.longitude, 1e-6);
        // At zoom 15 a degree of longitude is 256*32768/360, about 23302 px, so 0.005 degrees is
        // about 116.5 px, and 0.02 degrees north is about 766 px up.
        GeoPoint p = Projection.pixelOffset(13.405, 52.52, 13.4, 52.5, 15);
        assertEquals(0.005 / 360 * 256 * 32768, p.latitude, 1e-9);
        double mercator = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(52.52) / 2))
                - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(52.5) / 2));
        assertEquals(-mercator / (2 * Math.PI) * 256 * 32768, p.longitude, 1e-3);
    }
}
