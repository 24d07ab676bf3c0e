/*
 * A processor that adds nothing to the base surface processor and differs from it only by type.
 */
package dualprocessing

import processing.SurfaceProcessor
import java.util.concurrent.Executor

class DualSurfaceProcessor(executor: Executor) : SurfaceProcessor(executor)
