/*
 * Serializable root class that each entity class here extends.
 */
package com.telvevex.supercanteen.entity;

import java.io.Serializable;

/**
 * 所有实体类的基类，标注所有实体类都需要实现Serializable接口
 */
public class BaseEntity implements Serializable {

	private static final long serialVersionUID = -4210433602395991652L;

}
