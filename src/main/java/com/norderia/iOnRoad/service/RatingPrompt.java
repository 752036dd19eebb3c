/*
 * Picks the text, tracking label and intent in showRatingPrompt.
 */
package com.norderia.iOnRoad.service;

/**
 * What the drive-time milestone notification asks for: a rating first, then a like, then a share.
 */
public enum RatingPrompt {
	Rate,
	Like,
	Share
}
