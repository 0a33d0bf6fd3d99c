/*
 * Team with id and name; saveProfile stores only the first team's name.
 */
package com.example.data.api

data class EmsTeam(val id: String = "", val name: String = "")
