/*
 * Intersects a ray from origin with a plane given by a point and a normal, returning the hit point
 * or null. It accepts only rays that head against the normal more steeply than a fixed bound and
 * hit within 0.5 to 30 units.
 */
package tv.aldezo.speedlens.tracking.handheld

object GroundGeometry {
    fun intersect(
        origin: Vec3,
        ray: Vec3,
        planeOrigin: Vec3,
        normal: Vec3,
    ): Vec3? {
        if (!origin.finite() || !planeOrigin.finite()) return null
        val direction = ray.normalized() ?: return null
        val unitNormal = normal.normalized() ?: return null
        val denominator = direction.dot(unitNormal)
        // With unit vectors this is the cosine, so rays that are parallel, point away, or hit too
        // shallowly are rejected.
        if (denominator >= -0.18) return null
        // For example, direction (0,0,-1), normal (0,0,1), and a plane 2 below the origin give -2
        // / -1 = 2.
        val distance = planeOrigin.minus(origin).dot(unitNormal) / denominator
        if (distance.isInfinite() || distance.isNaN() || distance !in 0.5..30.0) {
            return null
        }
        return origin.plus(direction.times(distance))
    }
}
