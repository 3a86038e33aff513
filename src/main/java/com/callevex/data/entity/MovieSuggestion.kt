/*
 * Holds a movie name and year, filled from remote fields MovieName and MovieYear, and joins them
 * into a display title.
 */
package com.callevex.data.entity

import com.callevex.component.model.RemoteName

class MovieSuggestion {
    @RemoteName(name = "MovieName")
    lateinit var movieName: String

    @RemoteName(name = "MovieYear")
    lateinit var movieYear: String

    constructor(movieName: String, movieYear: String) {
        this.movieName = movieName
        this.movieYear = movieYear
    }

    constructor() {
        this.movieName = ""
        this.movieYear = ""
    }

    /**
     * Joins with one space, so an instance built with the no-argument constructor returns " ".
     */
    fun getTitle(): String {
        return this.movieName + " " + this.movieYear
    }
}
