package com.obmenix.isxc.spring.jdbc;

import java.sql.Types;

import org.springframework.jdbc.core.SqlParameter;

public class SqlParameterType
{
    public static final SqlParameter VARCHAR = new SqlParameter(Types.VARCHAR);
}
