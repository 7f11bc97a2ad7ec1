/*
 * Pairs a frame's edge data with its optional person result.
 */
package top.quatetro.foldcam

class SceneInfo(val edges: EdgeInfo, val person: PersonInfo?)
