package com.quatetix.bookscanner.common;

import Jama.Matrix;

import android.graphics.Point;

import com.quatetix.bookscanner.common.util.HomogeneousPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageGeometry {

    /**
     * Finds the acute angle between two lines.
     * The lines are defined by (l1_start, l1_end) and (l2_start, l2_end).
     *
     * @param l1_start line 1 start point
     * @param l1_end line 1 end point
     * @param l2_start line 2 start point
     * @param l2_end line 2 end point
     * @return the angle in degrees
     */
    public static double angleBetweenLines(Point l1_start, Point l1_end, Point l2_start, Point l2_end){
        double angle1 = Math.atan2((l1_start.y - l1_end.y), (l1_start.x - l1_end.x));
        double angle2 = Math.atan2((l2_start.y - l2_end.y), (l2_start.x - l2_end.x));
        // atan2 yields angles in (-180, 180], so the raw difference can reach 360 degrees; the two
        // folds below bring it into [0, 90], ignoring line direction. Example: 170 and -170 give
        // 340, then 160, then 20.
        double deltaDegrees = Math.abs((angle1 - angle2)*180/Math.PI);

        if (deltaDegrees > 180) {
            deltaDegrees -= 180;
        }

        if (deltaDegrees > 90) {
            deltaDegrees = 180 - deltaDegrees;
        }

        return deltaDegrees;
    }

    /**
     * Finds the intersection of two lines.
     * The lines are defined by (l1_start, l1_end)      and (l2_start, l2_end).
     *
     * @param l1_start line 1 start point
     * @param l1_end line 1 end point
     * @param l2_start line 2 start point
     * @param l2_end line 2 end point
     * @return intersection point
     */
    public static Point intersectLines(Point l1_start, Point l1_end,
                                       Point l2_start, Point l2_end){
        // Determinant form of the line-line intersection
        Matrix d = new Matrix(new double[][]{
                {l1_start.x, l1_start.y}, {l1_end.x, l1_end.y}
        });
        Matrix ex = new Matrix(new double[][]{
                {l1_start.x, 1.0}, {l1_end.x, 1.0}
        });
        Matrix f = new Matrix(new double[][]{
                {l2_start.x, l2_start.y}, {l2_end.x, l2_end.y}
        });
        Matrix ff = new Matrix(new double[][]{
                {l2_start.x, 1.0}, {l2_end.x, 1.0}
        });
        Matrix numberX = new Matrix(new double[][]{
                {d.det(), ex.det()}, {f.det(), ff.det()}
        });

        Matrix a = new Matrix(new double[][]{{l1_start.x, 1},  {l1_end.x ,1}});
        Matrix b = new Matrix(new double[][]{{l1_start.y, 1},  {l1_end.y ,1}});
        Matrix c = new Matrix(new double[][]{{l2_start.x, 1},  {l2_end.x ,1}});
        Matrix denominator = new Matrix(new double[][]{{a.det(), b.det()},
                {c.det(), new Matrix(new double[][]{{l2_start.y, 1},  {l2_end.y ,1}}).det()}});


        // The denominator is the cross term of the two direction vectors; parallel or coincident
        // lines make it zero, and x becomes infinite or NaN before the int cast.
        double x = numberX.det() / denominator.det();


        Matrix d2 = new Matrix(new double[][] {
                {l1_start.x, l1_start.y}, {l1_end.x, l1_end.y}
        });
        Matrix b2 = new Matrix(new double[][]{
                {l1_start.y, 1.0}, {l1_end.y, 1.0}
        });

        Matrix f2 = new Matrix(new double[][]{
                {l2_start.x, l2_start.y}, {l2_end.x, l2_end.y}
        });
        Matrix d3 = new Matrix(new double[][]{
                {l2_start.y, 1.0}, {l2_end.y, 1.0}
        });

        Matrix numberY = new Matrix(new double[][]{
                {d2.det(), b2.det()}, {f2.det(), d3.det()}
        });

        double y = numberY.det() / denominator.det();

        // The int cast truncates toward zero, so the point can be off by up to one pixel in each
        // axis.
        return new Point((int)x, (int)y);
    }

    /**
     * Sorts corners of a paper in the following order:
     *
     * 0-----1
     * /     /
     * /     /
     * 3-----2
     *
     * @param corners list of corners: top left, top right, bottom right, bottom left
     */
    public static void sortCorners(List<Point> corners){
        // Sort by "y" as primary key
        // Bigger "y" means "more bottom"
        Collections.sort(corners, new Comparator<Point>() {
            @Override
            public int compare(Point corner1, Point corner2) {
                // Sorts ascending by y, so the two smallest-y corners land in slots 0 and 1.
                // Signum keeps the result in -1..1.
                return (int) Math.signum(corner1.y - corner2.y);
            }
        });

        // Needs at least four corners. The names describe positions after the y sort, before the x
        // swaps below.
        Point upperLeft = corners.get(0);
        Point upperRight = corners.get(1);
        Point lowerLeft = corners.get(2);
        Point lowerRight = corners.get(3);

        if (upperLeft.x > upperRight.x) {
            corners.set(0, upperRight);
            corners.set(1, upperLeft);
        }

        // Slot 2 should hold the larger x, so the bottom pair runs clockwise: right, then left.
        if (lowerLeft.x < lowerRight.x) {
            corners.set(2, lowerRight);
            corners.set(3, lowerLeft);
        }
    }

    /*
     * Euclidean distance between two coordinates
     */
    public static double coordDistance(float x1, float y1, float x2, float y2){
        return
                Math.sqrt( Math.pow((x1-x2), 2)+Math.pow(y1-y2, 2) );
    }

    /*
     * Euclidean distance between two points
     */
    public static double pointDistance(Point a, Point b){
        return coordDistance(a.x, a.y, b.x, b.y);
    }

    /*
     * Computes the dimensions of the document and compares its
     * aspect ratio with the one from the estimated bounding box.
     * A threshold is specified to constrain how different ratios
     * can be to consider the detection plausible.
     */
    public static boolean isPlausibleRatio(List<Point> src_corners, float[] flattened_src_corners, int screen_dim){
        double[] physicalDimensions = estimateDimensions(src_corners, screen_dim);

        float docRatio = (float)(physicalDimensions[0]/physicalDimensions[1]);
        // The distance from corner 0 to corner 1 is the top edge. The distance from corner 0 to
        // corner 3 is the left edge, taken from the flattened x,y pairs.
        double aspectRatio1 = PageGeometry.coordDistance(flattened_src_corners[0], flattened_src_corners[1], flattened_src_corners[2], flattened_src_corners[3]);
        double aspectRatio2 = PageGeometry.coordDistance(flattened_src_corners[0], flattened_src_corners[1], flattened_src_corners[6], flattened_src_corners[7]);
        float bboxRatio = (float)(aspectRatio1/aspectRatio2);

        // This check comes after the division, so bboxRatio may already be infinite or NaN.
        // Returning here keeps those values out of the tests below.
        if( aspectRatio1 == 0 || aspectRatio2 == 0 ){
            return false;
        }

        double ratioAccuracyThresh = .10; // 10% relative error plus hardcoded upper and lower bounds
        float bboxRatioError = Math.abs(bboxRatio - docRatio);
        // The error is divided by the sum of the ratios, not their mean, so the effective
        // tolerance is 20% of the mean ratio. Example: ratios 1.0 and 1.25 give 0.25 / 2.25 ≈
        // 0.11, which is rejected.
        float approxDocRatio = bboxRatio + docRatio;
        if( bboxRatioError/approxDocRatio > ratioAccuracyThresh ){
            return false;
        }
        if( bboxRatio > 2f ){
            return false; // The width is more than the depth.
        }
        if( bboxRatio < .5f ){
            return false; // The depth is more than (2x) the width.
        }
        return true;
    }

    public static float[] getRectangleCorners(List<Point> src_corners, int screen_dim){
        // flatten rect to calculate aspectRatio and find real height.
        double[] physicalDimensions = estimateDimensions(src_corners, screen_dim);

        // Model rectangle
        float docRatio = (float)(physicalDimensions[0]/physicalDimensions[1]);
        // The shorter estimated side is the template resolution; makeCornerTemplate scales the
        // longer side from it by the ratio.
        int model_rect_height = (int)Math.min(physicalDimensions[0], physicalDimensions[1]);

        float[] model_rect_pts = makeCornerTemplate(docRatio, model_rect_height);
        return model_rect_pts;
    }

    /*
     * Translates corners to a centered origin (0, 0)
     * with the y axis pointing up.
     */
    public static List<Point> normalizeCorners(List<Point> corners, double width, double height){
        double cx0 = corners.get(0).x;
        double cy0 = corners.get(0).y;
        double cx1 = corners.get(1).x;
        double cy1 = corners.get(1).y;
        double cx2 = corners.get(2).x;
        double cy2 = corners.get(2).y;
        double cx3 = corners.get(3).x;
        double cy3 = corners.get(3).y;

        // Relative to the center
        cx0 = cx0 - (width/2);
        cx1 = cx1 - (width/2);
        cx2 = cx2 - (width/2);
        cx3 = cx3 - (width/2);

        // Flips y so it grows upward, then centers it. Example: height 100, y 10 gives 40.
        cy0 = height - cy0 - (height/2);
        cy1 = height - cy1 - (height/2);
        cy2 = height - cy2 - (height/2);
        cy3 = height - cy3 - (height/2);

        List<Point> normalizedCorners = new ArrayList<Point>();
        normalizedCorners.add ( new Point( (int)cx0, (int)cy0 ) );
        normalizedCorners.add ( new Point( (int)cx1, (int)cy1 ) );
        normalizedCorners.add ( new Point( (int)cx2, (int)cy2 ) );
        normalizedCorners.add ( new Point( (int)cx3, (int)cy3 ) );

        return normalizedCorners;
    }

    /*
     * Uses distance constraints to estimate the
     * physical dimensions of the detected document.
     * Returns the dimensions in pixels.
     */
    private static double[] estimateDimensions(List<Point> corners, int screenWidth){
        // Determine approximate size.
        double d0 = screenWidth;
        // Estimated sides longer than 55% of the screen dimension get a softened area correction
        // below.
        double dD = d0 * 0.55;

        double[] dim = new double[2];

        double fX0 = corners.get(0).x;
        double fY0 = corners.get(0).y;
        double fX1 = corners.get(1).x;
        double fY1 = corners.get(1).y;
        double fX2 = corners.get(2).x;
        double fY2 = corners.get(2).y;
        double fX3 = corners.get(3).x;
        double fY3 = corners.get(3).y;

        double len0 = pointDistance(corners.get(0), corners.get(1));
        double len1 = pointDistance(corners.get(1), corners.get(2));
        double len2 = pointDistance(corners.get(2), corners.get(3));
        double len3 = pointDistance(corners.get(3), corners.get(0));

        // Distances between the midpoints of opposite sides.
        double fXc1 = (fX0+fX1)/2 - (fX2+fX3)/2;
        double fYc1 = (fY0+fY1)/2 - (fY2+fY3)/2;
        double fXc2 = (fX1+fX2)/2 - (fX3+fX0)/2;
        double fYc2 = (fY1+fY2)/2 - (fY3+fY0)/2;

        // dim[1] is the distance between the midpoints of edges 0-1 and 2-3. dim[0] is the
        // distance between the midpoints of edges 1-2 and 3-0.
        dim[1] = Math.sqrt( fXc1*fXc1 + fYc1*fYc1 );
        double longest = Math.max( len0, len2 );
        double shortest = Math.min( len0, len2 );

        dim[0] = Math.sqrt( fXc2*fXc2 + fYc2*fYc2 );
        longest = Math.max( len1, len3 );
        shortest = Math.min( len1, len3 );

        double fFOLS = 1; // Adjustment factor.

        // First pair
        double x1 = corners.get(0).x - corners.get(1).x;
        double y1 = corners.get(0).y - corners.get(1).y;
        double x2 = corners.get(3).x - corners.get(2).x;
        double y2 = corners.get(3).y - corners.get(2).y;

        double areaFactor1 = 1;
        // Computes the area with ratio and angle constraints.
        if( len0 > 0 && len2 > 0 ){
            // Cross product divided by the multiplication of the lengths
            double sin1 = (x1 * y2 - y1 * x2) / (len0 * len2);
            // Constrain the cross product.
            sin1 = Math.min(1, Math.max(-1, sin1));

            // 1 - sin² is cos² of the angle between opposite edges. It is floored at 0.42, so with
            // the 0.8 power the factor stays in about [0.5, 1]. Parallel edges give 1.
            areaFactor1 = Math.pow( Math.max( .42, 1 - sin1*sin1 ), .8);
        }

        // Second pair
        double x3 = corners.get(1).x - corners.get(2).x;
        double y3 = corners.get(1).y - corners.get(2).y;
        double x4 = corners.get(0).x - corners.get(3).x;
        double y4 = corners.get(0).y - corners.get(3).y;

        double areaFactor2 = 1;
        // Computes the area with ratio and angle constraints.
        if( len1 > 0 && len3 > 0 ){
            // Cross product divided by the multiplication of the lengths
            double sin2 = (x4 * y3 - y4 * x3) / (len1 * len3);
            // Constrain the cross product.
            sin2 = Math.min(1, Math.max(-1, sin2));

            areaFactor2 = Math.pow( Math.max( .42, 1 - sin2*sin2 ), .8);
        }

        // Stabilize the factors.
        double maxFactor = Math.max(areaFactor1, areaFactor2);
        // After dividing by the larger factor, one factor is exactly 1 and the other is at most 1.
        // maxFactor is always at least about 0.5, so the division cannot be by zero.
        areaFactor1 = areaFactor1 / maxFactor;
        areaFactor2 = areaFactor2 / maxFactor;

        // If the measured side is large, use an adjusted correction factor.
        if ( dim[1] > dD ){
			fFOLS = (1.5 * (dim[1] - dD));
            // Pulls the factor toward 1 in proportion to how far the side exceeds dD. Example: d0
            // 1000 and dim 750 give fFOLS 300, which divides (1 - factor) by 1.3.
            areaFactor1 = 1 - ((1 - areaFactor1) / Math.pow(1+fFOLS/d0, 1));
        }
        if ( dim[0] > dD ){
			fFOLS = (1.5 * (dim[0] - dD));
            areaFactor2 = 1 - ((1 - areaFactor2) / Math.pow(1+fFOLS/d0, 1));
        }

        // Factor 1 comes from edges 0-1 and 2-3, yet it scales dim[0], the distance between the
        // midpoints of edges 1-2 and 3-0.
        dim[0] = dim[0] / areaFactor1;
        dim[1] = dim[1] / areaFactor2;

        return dim;
    }

    /**
     * Rectifies a specified rectangular area in an image.
     *
     * @param corners corners of the rectangular area: upper left, upper right,
     *                lower right, lower left.
     * @return array of floats with flattened corners coordinates:
     *          upper left x, y, upper right x, y, lower right x, y, lower left x, y.
     */
    public static float[] rectifyCorners(List<Point> corners, int width, int height){
        // Sorts the caller's list in place, so the caller sees the reordered corners.
        sortCorners(corners);

        List<Point> normalizedCorners = normalizeCorners(corners, width, height);

        // The returned order is the sorted one, so index 1 below is the upper-right corner and
        // index 3 the lower-left.
        List<HomogeneousPoint> surfacePoints = toHomogeneousCorners(normalizedCorners);

        HomogeneousPoint plane0 = surfacePoints.get(0);
        double[][] translate = {
                { 1, 0, 0, -plane0.x },
                { 0, 1, 0, -plane0.y },
                { 0, 0, 1, -plane0.z },
                { 0, 0, 0, 1 }
        };
        Matrix translateMatrix = new Matrix( translate );

        List<HomogeneousPoint> translatedPoints = new ArrayList<HomogeneousPoint>();
        for(HomogeneousPoint point: surfacePoints){
            double[] translateCoords = {point.x, point.y, point.z, 1};
            Matrix translateCoordsMatrix = new Matrix( new double[][] { translateCoords } );
            Matrix resultingPoints = translateMatrix.times(translateCoordsMatrix.transpose());

            HomogeneousPoint newPoint
                    = new HomogeneousPoint(resultingPoints.get(0, 0), resultingPoints.get(1, 0), resultingPoints.get(2, 0));

            translatedPoints.add(newPoint);
        }

        // Rotates about z so point 1 moves toward the xz plane. Division by zero happens if point
        // 1 is at the origin after translation.
        HomogeneousPoint plane1 = translatedPoints.get(1);
        double rZ = plane1.y;
        rZ *= -1;
        rZ /= Math.sqrt(plane1.x * plane1.x + rZ * rZ);
        rZ = Math.asin(rZ);
        double[][] rotateZ = {
                { Math.cos(rZ), -1 * Math.sin(rZ), 0.0 },
                { Math.sin(rZ), Math.cos(rZ), 0.0 },
                { 0.0, 0.0, 1.0 }
        };
        Matrix rotateZMatrix = new Matrix( rotateZ );

        List<HomogeneousPoint> rotatedPoints = transformPoints(translatedPoints, rotateZMatrix );

        HomogeneousPoint plane2 = rotatedPoints.get(1);
        double rY = plane2.z;
        rY *= -1;
        rY /= Math.sqrt(plane2.x * plane2.x + rY * rY);
        rY = Math.asin(rY);
        double[][] rotateY = {
                { Math.cos(rY), 0.0, -1 * Math.sin(rY) },
                { 0.0, 1.0, 0.0 },
                { Math.sin(rY), 0.0, Math.cos(rY) },
        };
        Matrix rotateYMatrix = new Matrix( rotateY );
        rotatedPoints = transformPoints(rotatedPoints, rotateYMatrix );

        // Rotates about x, using point 3, so that point moves toward z = 0.
        HomogeneousPoint plane3 = rotatedPoints.get(3);
        double rX = plane3.z;
        rX *= -1;
        rX /= Math.sqrt(plane3.y * plane3.y + rX * rX);
        rX = Math.asin(rX);
        double[][] rotateX = {
                { 1.0, 0.0, 0.0 },
                { 0.0, Math.cos(rX), Math.sin(rX) },
                { 0.0, -Math.sin(rX), Math.cos(rX) },
        };
        Matrix rotateXMatrix = new Matrix( rotateX );
        rotatedPoints = transformPoints(rotatedPoints, rotateXMatrix );

        List<Point> rectifiedPoints = new ArrayList<Point>();
        for(HomogeneousPoint point: rotatedPoints){
            rectifiedPoints.add(new Point((int)point.x, (int)point.y));
        }

        // The output reuses the x of points 0 and 1 for the lower corners and takes |y| of every
        // point.
        float[] rectifiedCorners = {
                rectifiedPoints.get(0).x, Math.abs(rectifiedPoints.get(0).y), // upper-left
                rectifiedPoints.get(1).x, Math.abs(rectifiedPoints.get(1).y), // upper-right
                rectifiedPoints.get(1).x, Math.abs(rectifiedPoints.get(2).y), // lower-right
                rectifiedPoints.get(0).x, Math.abs(rectifiedPoints.get(3).y)  // lower-left
        };

        return rectifiedCorners;
    }

    /**
     * Homogeneous transform.
     *
     * @param points list of points to transform
     * @param transformMatrix transform matrix
     * @return list of transformed points
     */
    private static List<HomogeneousPoint> transformPoints(List<HomogeneousPoint> points, Matrix transformMatrix){
        List<HomogeneousPoint> transformedPoints = new ArrayList<>();
        for(HomogeneousPoint point: points){
            Matrix pointCoordsMatrix = new Matrix( new double[][] {{point.x, point.y, point.z}} );
            Matrix resultingPoints = transformMatrix.times(pointCoordsMatrix.transpose());

            HomogeneousPoint transformedPoint
                    = new HomogeneousPoint(resultingPoints.get(0, 0), resultingPoints.get(1, 0), resultingPoints.get(2, 0));

            transformedPoints.add(transformedPoint);
        }

        return transformedPoints;
    }

    /**
     * Extrapolates a 2D rectangular area into 3D space.
     *
     * @param corners corners of the rectangular area
     * @return list of homogeneous points of corners 0, 1, 2 and 3, in that order
     */
    private static List<HomogeneousPoint> toHomogeneousCorners(List<Point> corners){
        Object[] objects = computeHomography(corners);
        Matrix transform = (Matrix) objects[0]; // transform matrix
        double scale = (Double) objects[1];     // scale factor

        double a = transform.get(0, 0);
        double b = transform.get(1, 0);
        // The coefficient of corner 2 is stored negated by computeHomography. So a, -b and d sum
        // to 1, matching the third row of its system.
        double d = 1.0 - a + b;

        HomogeneousPoint ul = new HomogeneousPoint(corners.get(0).x, corners.get(0).y, scale);
        HomogeneousPoint ur = new HomogeneousPoint(a * corners.get(1).x, a * corners.get(1).y, a * scale);
        HomogeneousPoint ll = new HomogeneousPoint(b * corners.get(2).x, b * corners.get(2).y, b * scale);
        HomogeneousPoint lr = new HomogeneousPoint(d * corners.get(3).x, d * corners.get(3).y, d * scale);

        List<HomogeneousPoint> result = new ArrayList<>();
        result.add(ul);
        result.add(ur);
        result.add(ll);
        result.add(lr);

        return result;
    }

    /**
     * Solves for the coefficients that express the first corner through
     * the other three corners and derives a scale factor from them.
     *
     * @param corners 2D corners
     * @return array of the coefficient matrix and a scale factor: Matrix, Double
     */
    private static Object[] computeHomography(List<Point> corners) {
        double x0 = corners.get(0).x;
        double y0 = corners.get(0).y;
        double x1 = corners.get(1).x;
        double y1 = corners.get(1).y;
        double x2 = corners.get(2).x;
        double y2 = corners.get(2).y;
        double x3 = corners.get(3).x;
        double y3 = corners.get(3).y;

        Matrix coefficients = new Matrix(new double[][]{
                {x1, -1 * x2, x3},
                {y1, -1 * y2, y3},
                {1, -1, 1}
        });

        Matrix result = new Matrix(new double[][]{
                {x0},
                {y0},
                {1}
        });

        // Solves a 3x3 system, and Jama throws if the matrix is singular, for example when corners
        // 1, 2 and 3 are collinear.
        result = coefficients.solve(result);

        double scale = result.get(2, 0);
        double a = result.get(0, 0);

        double theta0 = (x0 - x3 * scale) * (x0 - x1 * a) + (y0 - scale * y3) * (y0 - a * y1);
        double theta1 = (1.0 - scale) * (1.0 - a);
        // theta1 is zero when either coefficient equals 1, which makes check infinite or NaN. The
        // abs before sqrt lets a negative check still give a real norm.
        double check = -theta0 / theta1;
        double norm = Math.sqrt(Math.abs(check));

        Object[] results = new Object[2];
        results[0] = result;
        results[1] = norm;

        return results;
    }

    public static float[] makeCornerTemplate(float fAspectRatio, int resolution){
        float[] fDocPts = new float[8];
        // Remember that output coordinates are sorted first
        // by Y, then X. Direction is CW, starting from top left.
        if( fAspectRatio >= 1 ){
            fDocPts[0] = 0; // x0
            fDocPts[1] = 0; // y0
            fDocPts[2] = fAspectRatio * resolution; // x1
            fDocPts[3] = 0; // y1
            fDocPts[4] = fAspectRatio * resolution; // x2
            fDocPts[5] = resolution; // y2
            fDocPts[6] = 0; // x3
            fDocPts[7] = resolution; // y3
        }
        else{
            fDocPts[0] = 0; // x0
            fDocPts[1] = 0; // y0
            fDocPts[2] = resolution; // x1
            fDocPts[3] = 0; // y1
            fDocPts[4] = resolution; // x2
            fDocPts[5] = resolution / fAspectRatio; // y2
            fDocPts[6] = 0; // x3
            fDocPts[7] = resolution / fAspectRatio; // y3
        }
        return fDocPts;
    }

}
