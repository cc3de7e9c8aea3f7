-- Navigo database schema (PostgreSQL). Load it into an empty database:
--   psql -d navigo -f src/main/sql/schema.sql

-- people and employees --------------------------------------------------------

create table db_d_persons (
    id serial primary key,
    name text,
    second_name text,
    surname text,
    title_before text,
    title_after text,
    phone text,
    mobile_phone text,
    comment text,
    email text,
    street text,
    number text,
    city text,
    zip_code text,
    salutation text,
    state text,
    name_day_month integer,
    name_day_day integer,
    date_of_birth date,
    deleted boolean not null default false,
    time_of_change timestamp default now()
);

create table db_d_employees (
    person_id integer primary key references db_d_persons(id),
    login text not null unique,
    password text,
    active boolean not null default true,
    shortcut text
);

create table db_d_groups_of_employees (
    id serial primary key,
    shortcut text,
    name text,
    comment text,
    parent_id integer references db_d_groups_of_employees(id)
);

create table db_x_employees_groups_of_employees (
    employee_id integer not null references db_d_employees(person_id),
    group_id integer not null references db_d_groups_of_employees(id),
    primary key (employee_id, group_id)
);

-- rights: each right that the code checks by name; id 17 is read by id in User.hasAccountRights
create table db_c_rights_descriptions (
    id integer primary key,
    description text not null unique,
    displayed_description text
);

insert into db_c_rights_descriptions (id, description) values
    (1, 'SUPERUSER'),
    (2, 'superuser'),
    (3, 'can change rights'),
    (4, 'can be account'),
    (5, 'can change actions of subalterns'),
    (6, 'can change contact groups'),
    (7, 'can change finishing date of job'),
    (8, 'can change firms costs per unit'),
    (9, 'can change job types costs per unit'),
    (10, 'can change outcome categories'),
    (11, 'can create jobs'),
    (12, 'can edit rewards of accounts'),
    (13, 'can open job'),
    (14, 'can pay rewards of brigadiers'),
    (15, 'can see all worksheets'),
    (16, 'can see money in jobs'),
    (17, 'can be account of jobs managed by this group'),
    (18, 'can see private notes of subalterns'),
    (19, 'can see public contacts'),
    (20, 'can see rewards of accounts'),
    (21, 'can see sensitive notes'),
    (22, 'can see statistics'),
    (23, 'can see worksheets of subalterns'),
    (24, 'can set partial accounts'),
    (25, 'can split incomming invoice entry'),
    (26, 'employees per job data supervisor'),
    (27, 'is invoices supervisor'),
    (28, 'overhead outcomes supervisor');

update db_c_rights_descriptions set displayed_description = description;

create table db_x_rights_groups_of_employees (
    right_id integer not null references db_c_rights_descriptions(id),
    group_id integer not null references db_d_groups_of_employees(id),
    primary key (right_id, group_id)
);

-- system ----------------------------------------------------------------------

create table db_h_system_properties (
    system_version text,
    instance_name text,
    active_firm_id integer,
    invoices_due_date_difference integer default 14,
    outgoing_invoices_alert_shift integer default 7,
    privileged_ip text
);

insert into db_h_system_properties (system_version, instance_name) values ('1.0', 'Navigo');

create table db_h_installed_modules (
    name text primary key
);

insert into db_h_installed_modules (name) values
    ('invoices'), ('statistics'), ('cash_book'), ('incomming_invoices'), ('brigadier_rewards'), ('attendance');

create table db_h_request_history (
    user_id integer not null,
    url text not null,
    request text
);

-- contact groups --------------------------------------------------------------

create table db_d_contact_groups (
    id serial primary key,
    name text,
    comment text,
    parent_id integer references db_d_contact_groups(id),
    protected boolean not null default false
);

create table db_x_groups_of_employees_contact_groups (
    employee_group_id integer not null references db_d_groups_of_employees(id),
    contact_group_id integer not null references db_d_contact_groups(id),
    primary key (employee_group_id, contact_group_id)
);

create table db_x_firms_contact_groups (
    firm_id integer not null,
    group_id integer not null references db_d_contact_groups(id),
    primary key (firm_id, group_id)
);

create table db_x_persons_contact_groups (
    person_id integer not null references db_d_persons(id),
    group_id integer not null references db_d_contact_groups(id),
    primary key (person_id, group_id)
);

create table db_x_addresses_contact_groups (
    address_id integer not null,
    group_id integer not null references db_d_contact_groups(id),
    primary key (address_id, group_id)
);

-- action types, job types and their prices -----------------------------------

create table db_c_action_types (
    id serial primary key,
    name text,
    description text,
    parent_id integer,
    unit_type text,
    active boolean not null default true,
    sort integer,
    cost_per_unit numeric(12,2),
    overhead_cost_per_unit numeric(12,2)
);

create table db_c_job_types (
    id serial primary key,
    name text,
    comment text,
    active boolean not null default true
);

create table db_d_job_types_costs_per_unit (
    job_type_id integer not null references db_c_job_types(id),
    type_id integer not null references db_c_action_types(id),
    cost_per_unit numeric(12,2)
);

-- outcome categories: db_h_outcome_category_families holds each category with each of its
-- ancestors (parent, child), kept by a trigger
create table db_d_outcome_categories (
    id serial primary key,
    name text,
    parent_id integer
);

create table db_h_outcome_category_families (
    parent integer not null,
    child integer not null
);

create function outcome_category_families_insert() returns trigger as $$
begin
    insert into db_h_outcome_category_families (parent, child)
        with recursive ancestors(id) as (
            select new.parent_id
            union
            select c.parent_id from db_d_outcome_categories c, ancestors a where c.id = a.id and c.parent_id is not null
        )
        select id, new.id from ancestors where id in (select id from db_d_outcome_categories);
    return new;
end;
$$ language plpgsql;

create trigger outcome_category_families_insert after insert on db_d_outcome_categories
    for each row execute procedure outcome_category_families_insert();

-- our data printed on outgoing invoices ----------------------------------------

create table db_d_outgoing_invoices_our_data (
    id serial primary key,
    name text,
    company_id text,
    vat_number text,
    bank_account text,
    info text,
    street text,
    number text,
    city text,
    zip_code text,
    state text,
    comment text,
    iban text,
    default_value boolean not null default false
);
