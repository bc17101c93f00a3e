package com.telvetec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of topics (bananities) as the server lists them: its id, name, picture name and the
 * topics it holds. bananities starts empty so the parser can add to it straight away.
 */
public class Category {

    public String categoryId;
    public String name;
    public String img;
    public List<Topic> bananities = new ArrayList<Topic>();

    public Category() {
    }
}
